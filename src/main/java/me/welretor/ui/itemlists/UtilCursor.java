/*
 * Column projections for the provider's queries; BeaconMessage reads columns by index, so
 * reordering a projection changes what it reads.
 */
package me.welretor.ui.itemlists;

import me.welretor.db.tables.BeaconMessagesTable;
import me.welretor.db.tables.ItemTable;

public class UtilCursor {

    public interface IItemsQuery {
        String[] PROJECTION = {ItemTable.COLUMN_ID};
    }

    public interface IBeaconMessagesQuery {
        String[] PROJECTION = {BeaconMessagesTable.COLUMN_ID, BeaconMessagesTable.COLUMN_TITLE, BeaconMessagesTable.COLUMN_TEXT};
    }
}
