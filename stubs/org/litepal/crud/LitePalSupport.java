/*
 * Stand-in for the LitePal ORM (org.litepal), which no registry here serves: the base class
 * of model rows. A model keeps its row id in a long or int field named "id".
 */
package org.litepal.crud;

import org.litepal.LitePal;

public class LitePalSupport {

    /**
     * Inserts this row, or updates it when it has an id; a new row gets its id filled in.
     * Returns true when a row was written.
     */
    public boolean save() {
        return LitePal.save(this);
    }
}
