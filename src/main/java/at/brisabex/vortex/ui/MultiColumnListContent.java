package at.brisabex.vortex.ui;

/**
 * One row of a CardListAdapter. The type is one of those that CardListAdapter.getView lists: 1
 * header (with name and action), 2 streams, 3 games, 4 progress, 5 channels (a list of the cards
 * in the row as content).
 */
public class MultiColumnListContent {
	private int type;
	private String name;
	private String action;
	private Object content;

	public MultiColumnListContent(int type, Object content) {
		this(type, null, null, content);
	}

	public MultiColumnListContent(int type, String name, String action, Object content) {
		this.type = type;
		this.name = name;
		this.action = action;
		this.content = content;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getAction() {
		return action;
	}

	public Object getContent() {
		return content;
	}
}
