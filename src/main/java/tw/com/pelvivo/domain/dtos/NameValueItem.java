/*
 * One option from a NameValueCollection: its position plus the value and label stored there.
 */
package tw.com.pelvivo.domain.dtos;

public class NameValueItem<T> {
    public int index;
    public T value;
    public String text;

    public NameValueItem(int index, T value, String text) {
        this.index = index;
        this.value = value;
        this.text = text;
    }
}
