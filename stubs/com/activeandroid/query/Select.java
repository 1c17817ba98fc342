/* Part of the ActiveAndroid stand-in (see com/activeandroid/ActiveAndroid.java): SELECT * FROM a Model's table. */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {

    public <T extends Model> From<T> from(Class<T> table) {
        return new From<T>("SELECT *", table);
    }
}
