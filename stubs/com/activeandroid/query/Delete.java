/* Part of the ActiveAndroid stand-in (see com/activeandroid/ActiveAndroid.java): DELETE FROM a Model's table. */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {

    public From from(Class<? extends Model> table) {
        return new From("DELETE", table);
    }
}
