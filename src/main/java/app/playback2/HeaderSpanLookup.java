package app.playback2;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * filterKey must be non-null. Every item except an unfiltered position 0 takes span 1.
 */
public final class HeaderSpanLookup extends GridLayoutManager.SpanSizeLookup {

    public final MovieBrowserScreen screen;
    public final int headerSpan;

    public HeaderSpanLookup(MovieBrowserScreen screen, int headerSpan) {
        this.screen = screen;
        this.headerSpan = headerSpan;
    }

    @Override
    public int getSpanSize(int position) {
        // The first item takes the header span while no filter is set.
        boolean isHeader = position == 0;
        if (isHeader && screen.state.filterKey.isEmpty()) return headerSpan;
        return 1;
    }
}
