/* Part of the ActiveAndroid stand-in (see com/activeandroid/ActiveAndroid.java): DELETE FROM a Model's table. */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {

    public <T extends Model> From<T> from(Class<T> table) {
        return new From<T>("DELETE", table);
    }
}
