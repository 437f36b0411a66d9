package fsl.gui;

/**
 *  <P> ClearableParameterComponent.java </P>
 */
public interface ClearableParameterComponent extends ParameterComponent {
    void clear();
}
