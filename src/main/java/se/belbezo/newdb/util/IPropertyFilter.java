/*
 * Decides by name whether a property is accepted: ACCEPT_ALL takes every name, null included,
 * while ACCEPT_CLASSIC takes only six fixed names, matched exactly and case-sensitively, and
 * rejects null.
 */
package se.belbezo.newdb.util;

public interface IPropertyFilter {

    boolean acceptProperty(String property);

    public static final IPropertyFilter ACCEPT_ALL = new IPropertyFilter() {
        public boolean acceptProperty(String property) {
            return true;
        }
    };

    public static final IPropertyFilter ACCEPT_CLASSIC = new IPropertyFilter() {
        public boolean acceptProperty(String property) {
            return "author".equals(property)
                    || "category".equals(property)
                    || "comment".equals(property)
                    || "full-name".equals(property)
                    || "symbol".equals(property)
                    || "url".equals(property);
        }
    };
}
