/*
 * Holds two parallel lists whose entries at the same index form one option, read back as a
 * NameValueItem.
 */
package tw.com.pelvivo.domain.dtos;

import java.util.ArrayList;

public abstract class NameValueCollection<T> {
    public ArrayList<T> value;
    public ArrayList<String> text;

    public NameValueItem<T> get(int index) {
        return value.size() > index
            ? new NameValueItem(index, value.get(index), text.get(index))
            : null;
    }

    /**
     * Unknown keys map to index 0; for example, "X" on Printer gives 0, the placeholder.
     */
    public int getValueKey(String key) {
        int index = value.indexOf(key);
        return index == -1 ? 0 : index;
    }

    public int getTextKey(String key) {
        int index = text.indexOf(key);
        return index == -1 ? 0 : index;
    }
}
