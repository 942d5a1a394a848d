package t3.utils.connectiontreemodel;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Labels of a connection tree: the connection as "name (host:port)", databases and collections by name.
 */
public class ConnectionTreeLabelProvider extends LabelProvider {

	@Override
	public String getText(Object element) {
		if (element instanceof ConnectionNode) {
			return ((ConnectionNode) element).getConnection().getConnectionInfo().toString();
		}
		// Databases and collections fall back to toString, which is their name.
		return super.getText(element);
	}
}
