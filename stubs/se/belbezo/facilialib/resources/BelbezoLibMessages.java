/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.resources;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The texts of the program, by key ("ClassName.WhatItIs"). Texts that callers fill in with
 * String.format (%s) or follow with a name are given here; every other key gets plain English
 * made from its name: "DatabaseSetupScreen.TestConnectionButton" gives "Test connection".
 */
public final class BelbezoLibMessages
{
  private static final String[] SUFFIXES = { "ProgressMessage", "ErrorMessage", "WarningMessage", "DialogMessage",
    "DialogTitle", "Message", "Button", "Label", "Separator", "Title", "Name" };
  private static final Pattern WORD = Pattern.compile("[A-Z]+(?![a-z])|[A-Z]?[a-z]+|[0-9]+");
  private static final Map<String, String> TEXTS = new HashMap<String, String>();

  static
  {
    // validation of names
    TEXTS.put("AbstractDatabaseModel.NameEmptyErrorMessage", "The name is empty");
    TEXTS.put("AbstractDatabaseModel.WrongFirstLetterErrorMessage", "The name must start with a letter (a-z, A-Z)");
    TEXTS.put("AbstractDatabaseModel.InvalidCharactersErrorMessage",
      "The name may only hold letters (a-z, A-Z), digits and '_'");
    TEXTS.put("AbstractDatabaseModel.NameTakenErrorMessage", "The name is already taken");
    TEXTS.put("AbstractDatabaseModel.SimilarParameterWarningMessage",
      "A parameter starting with \"%s\" exists; the first word differs only in case");
    TEXTS.put("AbstractDatabaseModel.UpperCaseWarningMessage", "A word of the name is all in upper case");
    TEXTS.put("AbstractDatabaseModel.UpperCaseSecondWordWarningMessage",
      "Words after the first should start with a lower-case letter");
    TEXTS.put("AbstractDatabaseModel.LowerCaseSecondWordWarningMessage",
      "Every word should start with an upper-case letter");
    // texts filled in with String.format
    TEXTS.put("AttachmentsPanel.FailedToReadAttachmentErrorMessage", "Failed to read the attachment %s");
    TEXTS.put("DatabaseAdministratorDialog.ConfirmRemoveProjectMessage",
      "Are you sure you want to remove all data of the project %s?");
    TEXTS.put("DatabaseAdministratorDialog.SystemAdminsOnlyErrorMessage",
      "Only system administrators may use the administration");
    TEXTS.put("DatabaseDefinitionView.ConfirmDeleteMessage", "Are you sure you want to delete these definitions?\n%s");
    TEXTS.put("DatabaseIndexListView.ConfirmDeleteMessage", "Are you sure you want to delete these dependencies?\n%s");
    TEXTS.put("DatabaseInstancePanel.ConfirmDeleteMessage", "Are you sure you want to delete these instances?\n%s");
    TEXTS.put("DatabaseImportView.FailedToReadFileErrorMessage", "Failed to read the file %s");
    TEXTS.put("DatabaseInstancePanel.NoHitsLabel", "%s hits");
    TEXTS.put("DatabaseInstancePanel.MaxHitsLabel", "%s hits or more (the most that are shown)");
    TEXTS.put("DatabaseReviewView.1", "These instances have no review comment: %s");
    TEXTS.put("DatabaseUtil.NoSuchDefinitionErrorMessage", "There is no definition named %s");
    TEXTS.put("DatabaseUtil.UnitsDoNotMatchErrorMessage", "The units do not match: %s and %s");
    TEXTS.put("DatabaseUtil.DimensionsAreDifferentErrorMessage", "The dimensions are different");
    TEXTS.put("DatabaseUtil.DependenciesDoNotMatchErrorMessage", "The dependencies do not match");
    TEXTS.put("DefaultDatabaseModel.ReadingDefinitionsProgressMessage", "Reading definition %s");
    TEXTS.put("DefaultDatabaseModel.ReadingUsabilityTypesProgressMessage", "Reading usability type %s");
    TEXTS.put("DefaultDatabaseModel.ReadingValueTypesProgressMessage", "Reading value type %s");
    TEXTS.put("DefaultDatabaseModel.ReadingDistributionsProgressMessage", "Reading distribution %s");
    TEXTS.put("ExcelDatabaseIO.NoValuesForDefinitionErrorMessage", "No values for the definition %s");
    TEXTS.put("ExcelDatabaseIO.DefinitionAlreadyDefinedErrorMessage", "The definition %s is already defined");
    TEXTS.put("ExcelDatabaseIO.NoDefinitionFoundForErrorMessage", "No definition found for %s");
    TEXTS.put("ExcelDatabaseIO.ReadingRowErrorMessage", "Error reading the row: %s");
    TEXTS.put("ExportToExcelWorker.ErrorExportingToFileErrorMessage", "Error exporting to the file %s");
    // texts followed by a name
    TEXTS.put("DatabaseDependencyEditor.EditDependencyDialogTitle", "Edit dependency: ");
    TEXTS.put("DatabaseInstanceEditor.EditTagDialogTitle", "Edit instance: ");
    TEXTS.put("DatabaseReferenceEditor.EditReferenceDialogTitle", "Edit reference: ");
    TEXTS.put("DatabaseImportView.ImportingValuesFromProgressMessage", "Importing values from ");
    TEXTS.put("DatabaseInstanceCellRenderer.AcceptedByLabel", "Accepted by ");
    TEXTS.put("DatabaseInstanceCellRenderer.RejectedByLabel", "Rejected by ");
    // others that read badly when made from the key
    TEXTS.put("DatabaseCollection.PropertyLookupDataName", "Lookup data");
    TEXTS.put("DatabaseCollection.PropertyLookupValuesName", "Lookup values");
    TEXTS.put("DatabaseReviewView.DontRecommendButton", "Don't recommend");
    TEXTS.put("DatabaseReviewView.MarkAsReviewedDialogMessage",
      "Mark the selected instances as reviewed and return them from revision?");
    TEXTS.put("DatabaseSetupScreen.ConnectionSuccessLabel", "The connection succeeded");
    TEXTS.put("DatabaseSetupScreen.FailedToLoginErrorMessage", "Failed to log in");
    TEXTS.put("DatabaseValuesPanel.OnlyDraftCanBeEditedErrorMessage", "Only draft values can be edited");
    TEXTS.put("DatabaseInstanceMatcher.AdminOrOperatorRequiredErrorMessage",
      "Administrator or operator role required");
  }

  private BelbezoLibMessages()
  {
  }

  /**
   * @return the text for the key; never null
   */
  public static String getString(String key)
  {
    String text = TEXTS.get(key);
    return text != null ? text : fromKey(key);
  }

  /**
   * "Class.NameSuffix" -> "Name" in words, the first capitalised; a name that is only a suffix
   * ("Title") takes the class name instead; a progress message gets "...".
   */
  private static String fromKey(String key)
  {
    String owner = key.substring(0, Math.max(0, key.lastIndexOf('.')));
    String name = key.substring(key.lastIndexOf('.') + 1);
    boolean progress = name.endsWith("ProgressMessage");
    for (String suffix : SUFFIXES)
    {
      if (name.equals(suffix))
      {
        name = owner.replaceAll("(Dialog|Panel|View|Screen)$", "");
        break;
      }
      if (name.endsWith(suffix))
      {
        name = name.substring(0, name.length() - suffix.length());
        break;
      }
      if (name.startsWith(suffix) && name.length() > suffix.length())
      {
        name = name.substring(suffix.length());
        break;
      }
    }
    StringBuilder text = new StringBuilder();
    Matcher m = WORD.matcher(name);
    while (m.find())
    {
      String word = m.group();
      if (text.length() > 0)
      {
        text.append(' ');
      }
      boolean keep = (word.length() > 1 && word.equals(word.toUpperCase())) || word.equals("Excel");
      text.append(keep ? word : word.toLowerCase());
    }
    if (text.length() == 0)
    {
      return key;
    }
    text.setCharAt(0, Character.toUpperCase(text.charAt(0)));
    if (progress)
    {
      text.append("...");
    }
    return text.toString();
  }
}
