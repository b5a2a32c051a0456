/*
 * Empty abstract class with no members, so subclasses gain nothing beyond Object.
 */
package app.guardian;

public abstract class AbstractHolder {
}
