package uk.org.jalnerex.android.routemate;

/**
 * The app's languages, named by their locale codes. Lithuanian and Hungarian have no checkbox on
 * the language screen.
 */
public enum LangOption {
	en(R.id.lang_select_en),
	lt(0),
	hu(0),
	el(R.id.lang_select_el),
	bg(R.id.lang_select_bg),
	ro(R.id.lang_select_ro);

	private final int langId;

	LangOption(int langId) {
		this.langId = langId;
	}

	public int getLangId() {
		return langId;
	}
}
