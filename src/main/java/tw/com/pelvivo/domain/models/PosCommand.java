/*
 * Declares an empty class with no fields or methods.
 */
package tw.com.pelvivo.domain.models;

public class PosCommand {

}
