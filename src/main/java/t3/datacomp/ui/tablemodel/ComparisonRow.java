/*
 * Pairs a source and a target collection into one comparison configuration and links it to the two
 * UI tree items that show those collections. Rows built from tree items take the front colour of a
 * shared list, paint both items with it and rotate the list, so the next row gets a different
 * colour. Rows built from stored config data have no tree items and no colour.
 */
package t3.datacomp.ui.tablemodel;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.TreeItem;

import t3.datacomp.data.CollectionConfigData;
import t3.datacomp.data.ComparisonConfigData;
import t3.datacomp.data.MatchFields;
import t3.utils.connectiontreemodel.CollectionNode;

public class ComparisonRow extends ComparisonConfigData {
    private final TreeItem sourceTreeItem;
    private final TreeItem targetTreeItem;
    /**
     * Stays null for rows built from config data alone, and in the second constructor when either
     * tree item is missing.
     */
    private Color colour;

    public ComparisonRow(TreeItem sourceCollectionTreeItem, String sourceFilterQuery,
            TreeItem targetCollectionTreeItem, String targetFilterQuery,
            boolean isMatchOnId, MatchFields matchFields,
            CompareMode compareMode, MatchFields compareFields, MatchFields ignoredFields, List<Color> colours) {
        // Connection info comes from the collection node's ancestor two parent levels up; the
        // database name and collection name come from the node itself, and the filter query is
        // used as given.
        super(new CollectionConfigData(((CollectionNode) sourceCollectionTreeItem.getData()).getParent().getParent().getConnection().getConnectionInfo(),
                ((CollectionNode) sourceCollectionTreeItem.getData()).getDatabaseName(),
                ((CollectionNode) sourceCollectionTreeItem.getData()).getName(),
                sourceFilterQuery), new CollectionConfigData(((CollectionNode) targetCollectionTreeItem.getData()).getParent().getParent().getConnection().getConnectionInfo(),
                ((CollectionNode) targetCollectionTreeItem.getData()).getDatabaseName(),
                ((CollectionNode) targetCollectionTreeItem.getData()).getName(),
                targetFilterQuery), isMatchOnId, matchFields, compareMode, compareFields, ignoredFields);

        sourceTreeItem = sourceCollectionTreeItem;
        targetTreeItem = targetCollectionTreeItem;

        // The list must not be empty, since get(0) throws otherwise.
        colour = colours.get(0);
        if (sourceTreeItem != null) {
            sourceTreeItem.setBackground(colour);
        }
        if (targetTreeItem != null) {
            targetTreeItem.setBackground(colour);
        }
        // Rotating by one moves the last colour to the front, so [red, green, blue] becomes [blue,
        // red, green] and the next row gets blue; this changes the caller's list, which must
        // support set.
        Collections.rotate(colours, 1);
    }

    public ComparisonRow(TreeItem sourceCollectionTreeItem, CollectionConfigData sourceCollectionConfigData,
            TreeItem targetCollectionTreeItem, CollectionConfigData targetCollectionConfigData,
            boolean isMatchOnId, MatchFields matchFields, CompareMode compareMode, MatchFields compareFields, MatchFields ignoreFields, List<Color> colours) {
        // Stores the results of deepCopy, not the passed config objects.
        super(sourceCollectionConfigData.deepCopy(), targetCollectionConfigData.deepCopy(), isMatchOnId,
                matchFields, compareMode, compareFields, ignoreFields);
        sourceTreeItem = sourceCollectionTreeItem;
        targetTreeItem = targetCollectionTreeItem;

        // A colour is taken and the list rotated only when both tree items are present.
        if (sourceTreeItem != null && targetCollectionTreeItem != null) {
            colour = colours.get(0);
            if (sourceTreeItem != null) {
                sourceTreeItem.setBackground(colour);
            }
            if (targetTreeItem != null) {
                targetTreeItem.setBackground(colour);
            }
            Collections.rotate(colours, 1);
        }
    }

    /**
     * Passes c's config objects straight through with no deepCopy, and leaves both tree items and
     * the colour null.
     */
    public ComparisonRow(ComparisonConfigData c) {
        super(c.getSourceConfig(), c.getTargetConfig(), c.isMatchOnId(),
                c.getRawMatchFields(), c.getCompareMode(), c.getComparisonFields(), c.getIgnoredFields());
        sourceTreeItem = null;
        targetTreeItem = null;


    }


    public TreeItem getSourceTreeItem() {
        return sourceTreeItem;
    }

    public TreeItem getTargetTreeItem() {
        return targetTreeItem;
    }

    public Color getColour() {
        return colour;

    }

}
