/*
 * Part of the ActiveAndroid stand-in (see ActiveAndroid.java): a row of the table that the
 * subclass's @Table names.
 */
package com.activeandroid;

public abstract class Model {

    private Long mId;

    public final Long getId() {
        return mId;
    }

    final void setId(Long id) {
        mId = id;
    }

    public final Long save() {
        TableInfo table = TableInfo.of(getClass());
        if (mId == null) {
            mId = ActiveAndroid.getDatabase().insert(table.getName(), null, table.toValues(this));
        } else {
            ActiveAndroid.getDatabase().update(table.getName(), table.toValues(this),
                    TableInfo.ID + " = ?", new String[] { mId.toString() });
        }
        return mId;
    }

    /** Two objects are equal when they are one row: the same table and the same id. */
    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof Model && mId != null && mId.equals(((Model) other).mId)
                && TableInfo.of(getClass()).getName().equals(TableInfo.of(((Model) other).getClass()).getName());
    }

    @Override
    public int hashCode() {
        return mId == null ? super.hashCode() : 31 * TableInfo.of(getClass()).getName().hashCode() + mId.hashCode();
    }

    public final void delete() {
        ActiveAndroid.getDatabase().delete(TableInfo.of(getClass()).getName(),
                TableInfo.ID + " = ?", new String[] { String.valueOf(mId) });
    }
}
