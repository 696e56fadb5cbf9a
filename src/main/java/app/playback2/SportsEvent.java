package app.playback2;

/** One fixture of the sports events API: home team, away team, event name and league. */
public final class SportsEvent {
    public final String home;
    public final String away;
    public final String event;
    public final String league;

    public SportsEvent(String home, String away, String event, String league) {
        this.home = home;
        this.away = away;
        this.event = event;
        this.league = league;
    }
}
