/*
 * Rebuilds a menu of radio-button items from an array of option strings and registers each item
 * with a ComponentManager under one choice identifier. Null or empty options become separators.
 * Each other option gets a mnemonic: its first character not already taken by an earlier option,
 * or, when all are taken, its last character anyway.
 */
package fsl.gui;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;

public class DynamicChoiceMenu extends JMenu implements DynamicChoice
{
	/**
	 * The identifier under which every item of this menu is registered and unregistered.
	 */
	protected String choiceIdentifier;
	
	public DynamicChoiceMenu(String text, String choiceIdentifier)
	{
		super(text);
		this.choiceIdentifier = choiceIdentifier;
	}
	
	public void setChoiceOptions(String[] newChoiceOptions, ComponentManager greatManager)
	{
			// The old items are copied to an array first, so removing them does not shift the
			// indices being walked.
			Component[] menuComponents = getMenuComponents();
		
			// unregister and remove all current items
			for (int a = 0; a < menuComponents.length; a++)
			{
				greatManager.unregisterChoiceComponent((JComponent) menuComponents[a], choiceIdentifier);
				remove(menuComponents[a]);
			}
		
			// Holds exactly one entry per non-empty option, in order. The second loop reads it
			// with m, which advances only on items, not separators.
			String[] mnemonics = new String[newChoiceOptions.length];
			int numMnemonics = 0;
			int m = 0;
			boolean proposedMnemonicUsed = false;
			char proposedMnemonic = 'a';
			
			for (int x = 0; x < newChoiceOptions.length; x++)
			{
				// Blank options are skipped here, so they take no mnemonic slot.
				if (newChoiceOptions[x] == null || newChoiceOptions[x].length() == 0)
					continue;
					
				int y;
				for (y = 0; y < newChoiceOptions[x].length(); y++)
				{
					proposedMnemonic = newChoiceOptions[x].charAt(y);
					proposedMnemonicUsed = false;
				
					int a;
					for (a = 0; a < numMnemonics; a++)
					{
						if (proposedMnemonic == mnemonics[a].charAt(0))
						{
							proposedMnemonicUsed = true;
							break;
						}
					}
					// When the loop ran to the end, the character is taken, so the next one is
					// tried.
					if (a != numMnemonics)
						continue;
					
					mnemonics[numMnemonics++] = new String("" + proposedMnemonic);
					break;
				}
				// Every character was taken. For options "a" and "a", the second also gets 'a'.
				// Comparisons are case-sensitive.
				if ((y == newChoiceOptions[x].length()) && proposedMnemonicUsed)
					mnemonics[numMnemonics++] = new String("" + proposedMnemonic);
			}

			for (int x = 0; x < newChoiceOptions.length; x++) 
			{
				if (newChoiceOptions[x] == null || newChoiceOptions[x].length() == 0)		
					add(new JSeparator());
				else
				{
					JRadioButtonMenuItem rbmi =
						new JRadioButtonMenuItem(newChoiceOptions[x]);
					if (mnemonics[m] != null)
						rbmi.setMnemonic(mnemonics[m].charAt(0));
					m++;
					// The option text doubles as the action command, which identifies the chosen
					// item.
					rbmi.setActionCommand(newChoiceOptions[x]);
					greatManager.registerChoiceComponent(rbmi, choiceIdentifier, null);	 
					add(rbmi);	
				}
			}
	}

}
