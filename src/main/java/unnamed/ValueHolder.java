/*
 * Holds two ints. setValue and clearValue target the secondary value when type is 1 and the
 * primary value for any other type, and combine ORs the two: 1 | 2 = 3. The View arguments are
 * ignored.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

public class ValueHolder {
    public int mPrimaryValue = 0;

    public int mSecondaryValue = 0;

    public ValueHolder(ViewGroup parent) {
    }

    public int combine() {
        return mPrimaryValue | mSecondaryValue;
    }

    public void applyValue(View parent, View child, int value) {
        setValue(parent, child, value, 0);
    }

    // type 为 1 时写入第二个值，否则写入第一个值
    public void setValue(View parent, View child, int value, int type) {
        if (type == 1) {
            mSecondaryValue = value;
        } else {
            mPrimaryValue = value;
        }
    }

    public void clearValue(View child, int type) {
        if (type == 1) {
            mSecondaryValue = 0;
        } else {
            mPrimaryValue = 0;
        }
    }
}
