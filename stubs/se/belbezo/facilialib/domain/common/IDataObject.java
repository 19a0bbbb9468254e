/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.domain.common;

import se.belbezo.math.common.PropertyInfo;

/**
 * The common properties of described data objects.
 */
public interface IDataObject
{
  PropertyInfo<String> ID = new PropertyInfo<String>("ID", "ID", String.class, "Identifier of the object");
  PropertyInfo<String> FULL_NAME = new PropertyInfo<String>("Full name", "Full name", String.class, "Full name");
  PropertyInfo<String> DESCRIPTION = new PropertyInfo<String>("Description", "Description", String.class,
    "Description");
  PropertyInfo<ICategory> CATEGORY = new PropertyInfo<ICategory>("Category", "Category", ICategory.class,
    "Category");
  PropertyInfo<String> AUTHOR = new PropertyInfo<String>("Author", "Author", String.class, "Author");
  PropertyInfo<ISymbol> SYMBOL = new PropertyInfo<ISymbol>("Symbol", "Symbol", ISymbol.class, "Symbol");
  PropertyInfo<String> URL = new PropertyInfo<String>("URL", "URL", String.class, "Web address");
}
