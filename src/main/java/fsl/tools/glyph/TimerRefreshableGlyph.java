/*
 * Interface for glyphs that refresh on a timer, where a TriggerProvider starts and stops timers
 * per glyph.
 */
package fsl.tools.glyph;

public interface TimerRefreshableGlyph extends Glyph
{
    public interface TriggerProvider
    {
        public void startRefreshTimer( TimerRefreshableGlyph glyph, int timeout );
        public void stopRefreshTimer( TimerRefreshableGlyph glyph );
    }

    public void timerTriggeredRefresh();
}
