package t3.utils.document;

import java.util.EnumSet;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * The comparison state of a document (IDENTICAL, DIFFERING, SOURCE_ONLY, TARGET_ONLY) or of a field
 * on one side of the side-by-side view (the _SOURCE_SIDE / _TARGET_SIDE kinds).
 */
public enum SyncType {
	IDENTICAL, DIFFERING, SOURCE_ONLY, TARGET_ONLY,
	DIFFERING_SOURCE_SIDE, DIFFERING_TARGET_SIDE,
	SOURCE_ONLY_SOURCE_SIDE, SOURCE_ONLY_TARGET_SIDE,
	TARGET_ONLY_TARGET_SIDE, TARGET_ONLY_SOURCE_SIDE;

	/** Present on one side only, seen from either side. */
	public static final EnumSet<SyncType> ONE_SIDE_ONLY = EnumSet.of(SOURCE_ONLY, TARGET_ONLY, SOURCE_ONLY_SOURCE_SIDE, SOURCE_ONLY_TARGET_SIDE, TARGET_ONLY_TARGET_SIDE, TARGET_ONLY_SOURCE_SIDE);
	/** The empty side of a one-sided pair: the placeholder opposite a field that only the other side has. */
	public static final EnumSet<SyncType> ONE_SIDE_OTHER_SIDE_ONLY = EnumSet.of(SOURCE_ONLY_TARGET_SIDE, TARGET_ONLY_SOURCE_SIDE);
	/**
	 * Both sides hold the field or document, whether or not the values match.
	 */
	public static final EnumSet<SyncType> IDENTICAL_OR_DIFFERING = EnumSet.of(IDENTICAL, DIFFERING, DIFFERING_SOURCE_SIDE, DIFFERING_TARGET_SIDE);

	/**
	 * These stay null until initColours runs, and getSyncColour then hands out null.
	 */
	public static Color differingColour;
	public static Color sourceOnlyColour;
	public static Color targetOnlyColour;

	/**
	 * Creates the background colours of the differences view; called once on the UI thread.
	 */
	public static void initColours(Display display) {
		// Later calls return at once, so the colours are made only once and stay tied to the first
		// display passed in.
		if (differingColour != null)
			return;
		differingColour = new Color(display, 255, 232, 150);
		sourceOnlyColour = new Color(display, 196, 236, 196);
		targetOnlyColour = new Color(display, 250, 200, 200);
	}

	/**
	 * The kind of the partner on the other side: DIFFERING_SOURCE_SIDE gives DIFFERING_TARGET_SIDE,
	 * SOURCE_ONLY_SOURCE_SIDE gives SOURCE_ONLY_TARGET_SIDE and so on; side-less kinds give themselves.
	 */
	public SyncType getOtherSideType() {
		switch (this) {
		case DIFFERING_SOURCE_SIDE: return DIFFERING_TARGET_SIDE;
		case DIFFERING_TARGET_SIDE: return DIFFERING_SOURCE_SIDE;
		case SOURCE_ONLY_SOURCE_SIDE: return SOURCE_ONLY_TARGET_SIDE;
		case SOURCE_ONLY_TARGET_SIDE: return SOURCE_ONLY_SOURCE_SIDE;
		case TARGET_ONLY_TARGET_SIDE: return TARGET_ONLY_SOURCE_SIDE;
		case TARGET_ONLY_SOURCE_SIDE: return TARGET_ONLY_TARGET_SIDE;
		// IDENTICAL, DIFFERING, SOURCE_ONLY and TARGET_ONLY have no side, so they map to
		// themselves.
		default: return this;
		}
	}

	/**
	 * The background colour of this kind; null (default look) for IDENTICAL or before initColours.
	 */
	public Color getSyncColour() {
		switch (this) {
		case IDENTICAL: return null;
		case DIFFERING: case DIFFERING_SOURCE_SIDE: case DIFFERING_TARGET_SIDE: return differingColour;
		case SOURCE_ONLY: case SOURCE_ONLY_SOURCE_SIDE: case SOURCE_ONLY_TARGET_SIDE: return sourceOnlyColour;
		// This covers TARGET_ONLY and both TARGET_ONLY_*_SIDE kinds. A constant added later would
		// also land here unless it is listed above.
		default: return targetOnlyColour;
		}
	}
}
