#!/bin/sh
# Stand-in for the site's PUFF volcanic ash model launcher runPUFF.csh, which
# the script server runs for PuffWindow with 23 arguments: volcano year month
# day hour meanAshSize ashSigma phiDist simHrs eruptHrs savHrs partCnt
# plumeHeight plumeBottom plumeWidth plumeThickness horzDiffusion
# vertDiffusion plumeShape restartFile dtMins agencyID userArgs (spaces in the
# volcano name and userArgs sent as "#^#+#").  Without the model it writes the
# run's request, decoded, to $PUFF_OUTPUT_DIR (default fsl/data/puff under the
# script server's working folder) as VOLCANO_YYYYMMDDHH.puff and prints the
# status the window shows.  Put stubs/bin on the script server's PATH.
if [ $# -ne 23 ]; then
	echo "runPUFF.csh: expected 23 arguments, got $#"
	exit 2
fi
volcano=$(echo "$1" | sed 's/#^#+#/ /g')
userArgs=$(echo "${23}" | sed 's/#^#+#/ /g')
dir="${PUFF_OUTPUT_DIR:-fsl/data/puff}"
mkdir -p "$dir" || exit 1
out="$dir/$(echo "$volcano" | tr ' ' '_')_$2$3$4$5.puff"
{
	echo "volcano $volcano"
	echo "eruption $2-$3-$4 $5Z"
	echo "ashLogMean $6"
	echo "ashLogSdev $7"
	echo "phiDist $8"
	echo "runHours $9"
	echo "eruptHours ${10}"
	echo "saveHours ${11}"
	echo "nAsh ${12}"
	echo "plumeMax ${13} m"
	echo "plumeMin ${14} m"
	echo "plumeHwidth ${15} km"
	echo "plumeZwidth ${16} km"
	echo "diffuseH ${17} m2/s"
	echo "diffuseZ ${18} m2/s"
	echo "plumeShape ${19}"
	echo "restartFile ${20}"
	echo "dtMins ${21}"
	echo "agency ${22}"
	echo "userArgs $userArgs"
} > "$out" || exit 1
echo "PUFF run for $volcano starting $2-$3-$4 $5Z, ${9} hours, for ${22}."
echo "Output written to $out"
