package fsl.tools.glyph;

/**
 *  A config action that requires the user to make a choice in order complete the specification
 *  of the action.  The chosen value is stored here awaiting action by the application.
 *  An example of this type of action is "change type", which requires the caller to select a
 *  new type of the current glyph(s) from a list of choices.
 */
public class ChoiceAction extends ConfigAction
{
  //
  //  DATA MEMBERS
  //


  //  The values the user can choose from (note the first string is conventionally used to
  //  supply the dialog box title).

  protected String[]  potentialValues = null;

  //  The value that the user has selected.

  protected String    value = null;


  //
  //  CONSTRUCTORS
  //


  //  Function:  ChoiceAction()
  //
  //  Overview:  Initialize this action given the label to display and a list of strings to
  //             choose from, with no initial value.

  public ChoiceAction( String identifier, String menuLabel, String[] choices )
    { this( identifier, menuLabel, choices, null ); }


  //  Function:  ChoiceAction()
  //
  //  Overview:  Fill in our data members using the values passed.

  public ChoiceAction( String identifier, String menuLabel, String[] choices, String initialValue )
  {
    //  Call our super class function to do most of our work.

    super( identifier, menuLabel );

    //  Save the remaining input values.

    potentialValues = choices;
    value           = initialValue;
  }


  //  Function:  ChoiceAction()
  //
  //  Overview:  Create a copy of the existing action.

  public ChoiceAction( ChoiceAction src )
  {
    //  Simply use the superclass's constructor, in order to create a copy of the id
    //  and menu label.  We then copy the data members of interest here.

    super( src.getIdentifier(), src.getLabel() );

    //  Save the remaining input values.

    potentialValues = src.potentialValues;
    value           = src.value;
  }


  //
  //  PUBLIC METHODS
  //


  //  Function:  clone()
  //
  //  Overview:  We need to copy the array of potential values.

  public Object clone()
  {
    try
    {
      ChoiceAction newAction = (ChoiceAction) super.clone();

      newAction.potentialValues = ( potentialValues == null ? null : (String[]) potentialValues.clone() );

      return ( newAction );
    }
    catch ( Exception e )
    {
      ApplicationEnvironment.getApplicationEnvironment().logBug( "Could not clone object.", e );

      return ( null );
    }
  }


  //  Function:  getPotentialValues()
  //
  //  Overview:  Return our potential values list.

  public String[]  getPotentialValues()
  {
    return ( potentialValues );
  }


  //  Function:  getValue()
  //
  //  Overview:  Return our value.

  public String getValue()
  {
    return ( value );
  }


  //  Function:  setValue()
  //
  //  Overview:  Reset our value.

  public void setValue( String newValue )
  {
    value = newValue;
  }


  //  Function:  intersectWith()
  //
  //  Overview:  See parent class description.

  public void intersectWith( ConfigAction other )
  {
    //  Compare ourselves to the other action.  If the values differ in any way, we nullify the
    //  value (since that indicates that the value is not common to all selected glyphs).

    if ( ((ChoiceAction) other).value == null ||
         ( value != null && ! value.equals( ((ChoiceAction) other).value ) ) )
    {
      value = null;
    }
  }
}
