/*
 * Walks every mixer that AudioSystem reports and prints a report to standard error: the mixer's
 * info, vendor and description, whether a mono 8 kHz capture line is available, and then each
 * source and target line with its buffer limit and formats. Both line loops use the same
 * print-then-cast steps, so each entry's first line is ended by exactly one newline whichever
 * branch runs.
 */
package fsl.support;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/**
 **********************************************************************
 * This application lists the mixers supported by this VM, together
 * with their source and target lines.
 **********************************************************************
 */

public class SoundInfo{

    /**
     *  Run the sound info program.
     */
    public static void main(String[] args){
	Mixer.Info[] mixerInfo = AudioSystem.getMixerInfo();
	for (int i = 0; i < mixerInfo.length; i++) {
	    System.err.println("\nMixer " + mixerInfo[i] + ":");
	    Mixer mixer = AudioSystem.getMixer(mixerInfo[i]);
	    Mixer.Info mi = mixer.getMixerInfo();
	    String vendor = mi.getVendor();
	    System.err.println("Vendor Name: " + vendor);
            String desc = mi.getDescription();
            System.err.println("Description: " + desc);
	    // 8000 Hz, 8-bit, one channel, signed, big-endian; the 1024 on the next line is the
	    // requested buffer size in bytes.
	    AudioFormat format = new AudioFormat(8000.0f, 8, 1, true, true);
        DataLine.Info info = new DataLine.Info(
            TargetDataLine.class, format, 1024);
	    // This asks AudioSystem as a whole, not this mixer, so it reports whether any installed
	    // mixer can supply such a capture line.
	    if (!AudioSystem.isLineSupported(info)) {
		System.err.println("Line matching " + info + " is not supported.");
	    }
	    else {
		System.err.println("Requested line is supported");
	    }
	    System.err.println("  Source lines:");
	    Line.Info[] lineInfo = mixer.getSourceLineInfo();
	    for (int j = 0; j < lineInfo.length; j++) {
		System.err.print("    " + lineInfo[j]);
		try {
		    // Line infos that are not DataLine.Info, such as ports, fail this cast, and the catch
		    // then only ends the line begun by print above.
		    DataLine.Info dataLineInfo = (DataLine.Info)lineInfo[j];
		    // NOT_SPECIFIED means the line declares no maximum buffer size.
		    if (dataLineInfo.getMaxBufferSize() == AudioSystem.NOT_SPECIFIED) {
			System.err.println(" (buffer size unlimited)");
		    }
		    else {
			System.err.println("");
		    }
		    AudioFormat[] formats = dataLineInfo.getFormats();
		    for (int k = 0; k < formats.length; k++) {
			System.err.println("      " + formats[k] + "");
		    }
		}
		catch (Exception e) {
		    System.err.println("");
		}
	    }

	    System.err.println("  Target lines:");
	    lineInfo = mixer.getTargetLineInfo();
	    for (int j = 0; j < lineInfo.length; j++) {
		System.err.print("    " + lineInfo[j]);
		try {
		    DataLine.Info dataLineInfo = (DataLine.Info)lineInfo[j];
		    if (dataLineInfo.getMaxBufferSize() == AudioSystem.NOT_SPECIFIED) {
			System.err.println(" (buffer size unlimited)");
		    }
		    else {
			System.err.println("");
		    }
		    AudioFormat[] formats = dataLineInfo.getFormats();
		    for (int k = 0; k < formats.length; k++) {
			System.err.println("      " + formats[k] + "");
		    }
		}
		catch (Exception e) {
		    System.err.println("");
		}
	    }
	}
	System.exit(0);
    }
}
