/*
 * A config action carrying a boolean state, copyable from another toggle and mergeable with other
 * actions through intersectWith.
 */
package fsl.tools.glyph;

public class ToggleAction extends ConfigAction
{
    private boolean state;
    
    public ToggleAction( String identifier, String label )
    {
        this( identifier, label, false );
    }
    
    public ToggleAction( String identifier, String label, boolean defaultState )
    {
        super( identifier, label );
        state = defaultState;
    }
    
    public ToggleAction( ToggleAction copyAction )
    {
        super( copyAction.getIdentifier(), copyAction.getLabel() );
        this.state = copyAction.state;
    }
    
    public boolean getState()
    {
        return state;
    }
    
    public void setState( boolean state )
    {
        this.state = state;
    }
    
    @Override
    public void intersectWith( ConfigAction otherAction )
    {
        // The state survives only where both actions agree, so true with false gives false; a
        // non-ToggleAction argument throws ClassCastException.
        if ( state != ( (ToggleAction) otherAction ).state )
            state = false;
    }
}
