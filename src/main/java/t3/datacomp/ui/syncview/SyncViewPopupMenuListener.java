/*
 * Rebuilds the context menu of one docs view in the sync view each time it opens, so the listed
 * commands always match the current states. menuShown makes the view active in the shared
 * container, disposes the old items and calls fillPopupMenu. fillPopupMenu appends groups in a
 * fixed order: refresh, document, field, additional-element and selected copies, delete,
 * add/remove/rename/edit, then clipboard copies. The copy-group helpers return whether they added
 * items, and the next helper uses that to decide on a leading separator. Each item's selection
 * listener forwards to one container method, and menuHidden clears the accelerators of the items
 * left in the menu.
 */
package t3.datacomp.ui.syncview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.pmw.tinylog.Logger;

import t3.utils.docsview.CopyFormat;
import t3.utils.docsview.DocsView;
import t3.utils.gui.AccMenuItem;
import t3.utils.syncview.SyncLocation;

public class SyncViewPopupMenuListener extends MenuAdapter {

    /**
     * The view whose tree popup menu this listener rebuilds and clears, and which it hands to the
     * container as the active view and for state queries.
     */
    private final DocsView docsView;
    /**
     * Shared container that computes the sync-related menu states and receives every command
     * chosen from the menu.
     */
    private final DefaultSyncViewContainer syncViewContainer;

    public SyncViewPopupMenuListener(DocsView docsView, DefaultSyncViewContainer syncViewContainer) {
        this.docsView = docsView;
        this.syncViewContainer = syncViewContainer;
    }

    @Override
    public void menuShown(MenuEvent e) {
        // Runs on every show, before any item is built, so the container's active view is set
        // before its state query and before any command from this menu can be selected.
        syncViewContainer.setActiveDocsView(docsView);
        Menu popup = docsView.getDocsTreeView().getPopupMenu();
        // Iterates the array returned by getItems, so disposing items inside the loop does not
        // disturb the iteration. Once the loop ends, the menu is empty and fillPopupMenu starts
        // from scratch.
        for (MenuItem i : popup.getItems())
            // simply recreate popup menu every time it shows up
            i.dispose();

        // Items are only appended from here on, so their order in the menu is the order of the
        // calls in fillPopupMenu.
        fillPopupMenu(popup);
    }

    public void menuHidden(MenuEvent e) {
        // The items stay in the menu until the next show disposes them. An accelerator of 0 means
        // none, so their key combinations stop working on hidden items, and fresh items get their
        // accelerators again on the next show.
        Menu popup = docsView.getDocsTreeView().getPopupMenu();
        for (MenuItem i : popup.getItems())
            i.setAccelerator(0);
    }

    protected void fillPopupMenu(Menu menu) {
        // When the container is busy, neither state query runs, and the menu is built from this
        // freshly constructed object as it is.
        DocsView.MenuItemStates states = new DocsView.MenuItemStates();
        if( !syncViewContainer.isBusy() ) {
            // The docs view supplies a new states object, and the container then receives that
            // same object together with the view to set the sync-related flags.
            states = docsView.determineMenuItemStates();
            syncViewContainer.determineSyncMenuItemStates(states, docsView);
        }

        // Refresh commands
        //
        {
            // Refresh All is always added, even when busy. Its flag only enables or disables it,
            // whereas most later items are left out entirely when their flag is off.
            MenuItem mnRefreshView = new AccMenuItem (menu, SWT.NONE, true);
            mnRefreshView.setText("Refresh A&ll");
            mnRefreshView.setAccelerator(SWT.MOD1 + 'R');
            mnRefreshView.setEnabled(states.mnCollectionRefresh);

            mnRefreshView.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // Logs only after refresh returns, so the debug line marks the end of the
                    // refresh call.
                    syncViewContainer.refresh();
                    Logger.debug("All refreshed");
                }
            });

            // Unlike Refresh All, Refresh Difference is omitted rather than disabled when its flag
            // is false.
            if( states.mnCollectionRefreshDoc ) {
                MenuItem mnRefreshDoc = new AccMenuItem (menu, SWT.NONE, true);
                mnRefreshDoc.setText("Refre&sh Difference");
                mnRefreshDoc.setAccelerator(SWT.MOD1 + SWT.SHIFT + 'R');

                mnRefreshDoc.addSelectionListener(new SelectionAdapter() {

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        syncViewContainer.refreshDocument();
                    }
                });
            }
        }

        // Copying / Write-back commands
        //
        boolean needsSeperator = fillCopyDocumentItems(states, menu, true);
        // Each helper receives the return value of the call before it. With true, the field and
        // additional-element helpers add a separator only if one of their own items will follow.
        needsSeperator = fillCopyFieldItems(states, menu, needsSeperator);
        needsSeperator = fillCopyAdditionalElementsItems(states, menu, needsSeperator);
        // The selected-items helper adds its separator whenever the flag is true, and its result
        // decides whether Delete Document gets a separator.
        needsSeperator = fillSyncSelectedItems(states, menu, needsSeperator);

        // Delete document
        //
        if (states.mnCollectionDeleteDoc) {
            // Example: if no Copy Selected item was added, needsSeperator is false and Delete
            // Document follows the separator that the selected-items helper may already have
            // added.
            if (needsSeperator)
                new MenuItem(menu, SWT.SEPARATOR);

            MenuItem mnDeleteDoc = new AccMenuItem (menu, SWT.NONE, true);
            mnDeleteDoc.setText("&Delete Document");
            mnDeleteDoc.setAccelerator(SWT.SHIFT+SWT.DEL);

            mnDeleteDoc.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    syncViewContainer.deleteDocument();
                }
            });
        }

        // Add commands
        //
        needsSeperator = true;

        // Add Element takes precedence over Add Key/Value, so at most one of them is added. Both
        // use MOD1+K, so the two never compete for the same key in one menu.
        if (states.mnCollectionAddElement) {
            // The flag was forced true just above, so the first item of the add, remove, rename
            // and edit commands always starts with a separator. Each branch then clears it, and
            // later items in this group follow without another one. Example: Add Key and Rename
            // Key both enabled gives separator, Add Key, Rename Key.
            if (needsSeperator) {
                new MenuItem(menu, SWT.SEPARATOR);
                needsSeperator = false;
            }

            MenuItem mnAddElement = new AccMenuItem (menu, SWT.NONE, true);
            mnAddElement.setText("&Add Element...");
            mnAddElement.setAccelerator(SWT.MOD1 + 'K');

            mnAddElement.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    // The choice between table and tree is made when the item is clicked, not when
                    // the menu is built, so it uses the view mode at click time.
                    if( docsView.isTableViewActive() )
                        syncViewContainer.addElementInTableView();
                    else
                        syncViewContainer.addKey();
                }
            });
        }
        else if (states.mnCollectionAddKey) {
            if (needsSeperator) {
                new MenuItem(menu, SWT.SEPARATOR);
                needsSeperator = false;
            }

            MenuItem mnAddKey = new AccMenuItem (menu, SWT.NONE, true);
            mnAddKey.setText("&Add Key/Value...");
            mnAddKey.setAccelerator(SWT.MOD1 + 'K');

            mnAddKey.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    syncViewContainer.addKey();
                }
            });
        }

        // Remove Field is preferred over Remove Element, and at most one of them is added. Both
        // call removeField and share the DEL accelerator; only the label differs.
        if (states.mnCollectionRemoveField) {
            if (needsSeperator) {
                new MenuItem(menu, SWT.SEPARATOR);
                needsSeperator = false;
            }

            MenuItem mnRemoveKey = new AccMenuItem (menu, SWT.NONE, true);
            mnRemoveKey.setText("&Remove Field");
            mnRemoveKey.setAccelerator(SWT.DEL);

            mnRemoveKey.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    syncViewContainer.removeField();
                }
            });
        }
        else if (states.mnCollectionRemoveElement) {
            if (needsSeperator) {
                new MenuItem(menu, SWT.SEPARATOR);
                needsSeperator = false;
            }

            MenuItem mnRemoveElement = new AccMenuItem (menu, SWT.NONE, true);
            mnRemoveElement.setText("&Remove Element");
            mnRemoveElement.setAccelerator(SWT.DEL);

            mnRemoveElement.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    syncViewContainer.removeField();
                }
            });
        }

        // Rename is independent of the add and remove branches and can appear alongside either of
        // them.
        if (states.mnCollectionRenameKey) {
            if (needsSeperator) {
                new MenuItem(menu, SWT.SEPARATOR);
                needsSeperator = false;
            }

            MenuItem mnRenameKey = new AccMenuItem (menu, SWT.NONE, true);
            mnRenameKey.setText("Re&name Key...");
            mnRenameKey.setAccelerator(SWT.SHIFT+SWT.F2);

            mnRenameKey.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    syncViewContainer.renameKey();
                }
            });
        }

        // Edit Value and Add New Value share the same label and MOD1+E, and only one of them is
        // added. They do not reset the flag because nothing later in this group reads it.
        if (states.mnCollectionEditValue) {
            if (needsSeperator) {
                new MenuItem(menu, SWT.SEPARATOR);
            }

            MenuItem mnEditValue = new AccMenuItem (menu, SWT.NONE, true);
            mnEditValue.setText("&Edit Value / Type...");
            mnEditValue.setAccelerator(SWT.MOD1 + 'E');

            mnEditValue.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    syncViewContainer.editValue();
                }
            });
        }
        else if (states.mnCollectionAddNewValue) {
            // same menu entry as for editing, but it adds a new value instead
            if (needsSeperator) {
                new MenuItem(menu, SWT.SEPARATOR);
            }

            MenuItem mnAddNewValue = new AccMenuItem(menu, SWT.NONE, true);
            mnAddNewValue.setText("&Edit Value / Type...");
            mnAddNewValue.setAccelerator(SWT.MOD1 + 'E');

            mnAddNewValue.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(SelectionEvent e) {
                    syncViewContainer.addNewValue();
                }
            });
        }

        // Copy commands
        //
        if (states.mnCollectionCopyValue) {
            // The clipboard group always opens with its own separator, whatever the flags above
            // produced, and all three of its items depend on the single mnCollectionCopyValue
            // flag.
            new MenuItem(menu, SWT.SEPARATOR);
            {
                MenuItem mnCopyValueAsText = new AccMenuItem (menu, SWT.NONE, true);
                mnCopyValueAsText.setText("&Copy Value As Text");
                // The three copy items differ only in the CopyFormat passed to
                // copySelectionToClipboard and in their accelerators: MOD1+C, SHIFT+ALT+C and
                // MOD1+ALT+C.
                mnCopyValueAsText.setAccelerator(SWT.MOD1 + 'C');

                mnCopyValueAsText.addSelectionListener(new SelectionAdapter() {

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        syncViewContainer.copySelectionToClipboard(CopyFormat.VALUE_AS_TEXT);
                    }
                });
            }

            {
                MenuItem mnCopyValue = new AccMenuItem (menu, SWT.NONE, true);
                mnCopyValue.setText("&Copy Value");
                mnCopyValue.setAccelerator(SWT.SHIFT + SWT.ALT + 'C');

                mnCopyValue.addSelectionListener(new SelectionAdapter() {

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        syncViewContainer.copySelectionToClipboard(CopyFormat.VALUE);
                    }
                });
            }

            {
                MenuItem mnCopyField = new AccMenuItem (menu, SWT.NONE, true);
                mnCopyField.setText("Copy &Field to Clipboard");
                mnCopyField.setAccelerator(SWT.MOD1 + SWT.ALT + 'C');

                mnCopyField.addSelectionListener(new SelectionAdapter() {

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        syncViewContainer.copySelectionToClipboard(CopyFormat.FIELD);
                    }
                });
            }
        }
    }

    /**
     * Fill the copy document commands to / from the different locations (source / target etc).
     *
     * @return true, if any menu item has been added. False otherwise. False is important information for the subsequent
     *         called fillCopyFieldItems(..) method. See code of fillPopupMenu(..) for details.
     */
    private boolean fillCopyDocumentItems(DocsView.MenuItemStates states, Menu menu, boolean addSeperator) {
        // This separator does not depend on whether any document item follows. fillPopupMenu
        // passes true, so a separator always follows the refresh items.
        if( addSeperator )
            new MenuItem(menu, SWT.SEPARATOR);

        boolean addedAnItem = false;

        // The four flags are checked independently, so any combination of items can appear. Each
        // item calls syncDocumentTo or syncDocumentFrom with the SyncLocation shown in its label.
        if (states.mnSyncDocumentToTarget) {
            MenuItem menuItem = new AccMenuItem(menu, SWT.NONE, true);
            menuItem.setText("Copy Document &to Target");
            menuItem.setAccelerator(SWT.MOD1 + 'I');

            menuItem.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    syncViewContainer.syncDocumentTo(SyncLocation.TARGET);
                }
            });
            // Set inside each branch, so the result is true exactly when at least one of the four
            // flags was true.
            addedAnItem = true;
        }
        if (states.mnSyncDocumentFromTarget) {
            MenuItem menuItem = new AccMenuItem(menu, SWT.NONE, true);
            menuItem.setText("Copy Document &from Target");
            menuItem.setAccelerator(SWT.MOD1 + 'U');

            menuItem.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    syncViewContainer.syncDocumentFrom(SyncLocation.TARGET);
                }
            });
            addedAnItem = true;
        }

        if (states.mnSyncDocumentToSource) {
            MenuItem menuItem = new AccMenuItem(menu, SWT.NONE, true);
            menuItem.setText("Copy Document &to Source");
            menuItem.setAccelerator(SWT.MOD1 + 'U');

            menuItem.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    syncViewContainer.syncDocumentTo(SyncLocation.SOURCE);
                }
            });
            addedAnItem = true;
        }
        if (states.mnSyncDocumentFromSource) {
            MenuItem menuItem = new AccMenuItem(menu, SWT.NONE, true);
            menuItem.setText("Copy Document &from Source");
            menuItem.setAccelerator(SWT.MOD1 + 'I');

            menuItem.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    syncViewContainer.syncDocumentFrom(SyncLocation.SOURCE);
                }
            });
            addedAnItem = true;
        }
        // The caller passes this straight on as the separator request for the field group.
        return addedAnItem;
    }

    /**
     * Fill the copy field commands to / from the different locations (source / target etc).
     *
     * @return true, if any menu item has been added. False otherwise. False is important information for the subsequent
     *         called fillCopyAdditionalElementsItems(..) method. See code of fillPopupMenu(..) for details.
     */
    private boolean fillCopyFieldItems(DocsView.MenuItemStates states, Menu menu, boolean addSeperator) {
        // The separator goes in only if the previous group added something and at least one field
        // item will follow. Example: document items present but no field flags set gives no
        // separator and a false result.
        if( addSeperator && (states.mnSyncFieldToTarget || states.mnSyncFieldFromTarget || states.mnSyncFieldToSource || states.mnSyncFieldFromSource) )
            new MenuItem(menu, SWT.SEPARATOR);

        boolean addedAnItem = false;

        if (states.mnSyncFieldToTarget) {
            MenuItem menuItem = new AccMenuItem(menu, SWT.NONE, true);
            menuItem.setText("Copy Field &to Target");
            menuItem.setAccelerator(SWT.MOD1 + 'I');

            menuItem.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    syncViewContainer.syncFieldTo(SyncLocation.TARGET);
                }
            });
            addedAnItem = true;
        }
        if (states.mnSyncFieldFromTarget) {
            MenuItem menuItem = new AccMenuItem(menu, SWT.NONE, true);
            menuItem.setText("Copy Field &from Target");
            menuItem.setAccelerator(SWT.MOD1 + 'U');

            menuItem.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    syncViewContainer.syncFieldFrom(SyncLocation.TARGET);
                }
            });
            addedAnItem = true;
        }

        if (states.mnSyncFieldToSource) {
            MenuItem menuItem = new AccMenuItem(menu, SWT.NONE, true);
            menuItem.setText("Copy Field &to Source");
            menuItem.setAccelerator(SWT.MOD1 + 'U');

            menuItem.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    syncViewContainer.syncFieldTo(SyncLocation.SOURCE);
                }
            });
            addedAnItem = true;
        }
        if (states.mnSyncFieldFromSource) {
            MenuItem menuItem = new AccMenuItem(menu, SWT.NONE, true);
            menuItem.setText("Copy Field &from Source");
            menuItem.setAccelerator(SWT.MOD1 + 'I');

            menuItem.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    syncViewContainer.syncFieldFrom(SyncLocation.SOURCE);
                }
            });
            addedAnItem = true;
        }
        // Reports only this group's own items, not those of earlier groups.
        return addedAnItem;
    }

    /**
     * Adds the additional-elements copy commands, using the same separator rule as the field
     * group. Returns whether any of the four items was added, which becomes the separator request
     * for the selected-items group.
     */
    private boolean fillCopyAdditionalElementsItems(DocsView.MenuItemStates states, Menu menu, boolean addSeperator) {
        // Example: if the field group added nothing, addSeperator is false, and no separator goes
        // in here even when additional-element items follow.
        if( addSeperator && (states.mnSyncAdditionalElementsToTarget || states.mnSyncAdditionalElementsFromTarget || states.mnSyncAdditionalElementsToSource || states.mnSyncAdditionalElementsFromSource) )
            new MenuItem(menu, SWT.SEPARATOR);

        boolean addedAnItem = false;

        // Each enabled flag adds one item that calls syncAdditionalElementsTo or
        // syncAdditionalElementsFrom with the location in its label.
        if (states.mnSyncAdditionalElementsToTarget) {
            MenuItem menuItem = new AccMenuItem(menu, SWT.NONE, true);
            menuItem.setText("Copy Additional Elements &to Target");
            menuItem.setAccelerator(SWT.MOD1 + 'I');

            menuItem.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    syncViewContainer.syncAdditionalElementsTo(SyncLocation.TARGET);
                }
            });
            addedAnItem = true;
        }
        if (states.mnSyncAdditionalElementsFromTarget) {
            MenuItem menuItem = new AccMenuItem(menu, SWT.NONE, true);
            menuItem.setText("Copy Additional Elements &from Target");
            menuItem.setAccelerator(SWT.MOD1 + 'U');
            menuItem.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    syncViewContainer.syncAdditionalElementsFrom(SyncLocation.TARGET);
                }
            });
            addedAnItem = true;
        }

        if (states.mnSyncAdditionalElementsToSource) {
            MenuItem menuItem = new AccMenuItem(menu, SWT.NONE, true);
            menuItem.setText("Copy Additional Elements &to Source");
            menuItem.setAccelerator(SWT.MOD1 + 'U');
            menuItem.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    syncViewContainer.syncAdditionalElementsTo(SyncLocation.SOURCE);
                }
            });
            addedAnItem = true;
        }
        if (states.mnSyncAdditionalElementsFromSource) {
            MenuItem menuItem = new AccMenuItem(menu, SWT.NONE, true);
            menuItem.setText("Copy Additional Elements &from Source");
            menuItem.setAccelerator(SWT.MOD1 + 'I');
            menuItem.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    syncViewContainer.syncAdditionalElementsFrom(SyncLocation.SOURCE);
                }
            });
            addedAnItem = true;
        }
        // Only items added by this method count toward the result.
        return addedAnItem;
    }

    /**
     * Fill the copy selected commands to the different locations (source / target).
     *
     * @return true, if any menu item has been added. False otherwise. False is important information for the subsequent
     *         called method calls. See code of fillPopupMenu(..) for details.
     */
    private boolean fillSyncSelectedItems(DocsView.MenuItemStates states, Menu menu, boolean addSeperator) {
        // Unlike the field and additional-element groups, this separator does not check whether a
        // selected-item command will follow.
        if( addSeperator )
            new MenuItem(menu, SWT.SEPARATOR);

        boolean addedAnItem = false;

        // Because of the else-if, at most one Copy Selected item is added. When both flags are
        // set, only the To Target entry appears.
        if (states.mnSyncSelectedToTarget) {
            MenuItem menuItem = new AccMenuItem(menu, SWT.NONE, true);
            menuItem.setText("Copy Selected &to Target");
            menuItem.setAccelerator(SWT.MOD1 + 'I');

            menuItem.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    syncViewContainer.syncSelected(SyncLocation.SOURCE);
                }
            });
            addedAnItem = true;
        }
        else if (states.mnSyncSelectedToSource) {
            MenuItem menuItem = new AccMenuItem(menu, SWT.NONE, true);
            menuItem.setText("Copy Selected &to Source");
            menuItem.setAccelerator(SWT.MOD1 + 'U');

            menuItem.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    syncViewContainer.syncSelected(SyncLocation.TARGET);
                }
            });
            addedAnItem = true;
        }
        // fillPopupMenu uses this result for the Delete Document separator only, because the add
        // group resets the flag right afterwards.
        return addedAnItem;
    }
}
