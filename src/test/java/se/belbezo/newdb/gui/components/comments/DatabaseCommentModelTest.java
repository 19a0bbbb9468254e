package se.belbezo.newdb.gui.components.comments;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.belbezo.facilialib.domain.common.GUID;
import se.belbezo.newdb.TestDatabase;
import se.belbezo.newdb.domain.DatabaseAttachment;
import se.belbezo.newdb.domain.DatabaseComment;
import se.belbezo.newdb.domain.DatabaseEntry;
import se.belbezo.newdb.domain.DatabaseIndex;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DatabaseReference;
import se.belbezo.newdb.domain.DatabaseRole;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.domain.sql.BelbezoDatabase;
import se.belbezo.newdb.util.DatabaseUtil;

/**
 * Job 8: comments added, edited and removed in an editor's comment list are stored as they are
 * shown, and a list that stores at once empties without its object; a reference and an attachment
 * are stored and the attachment's bytes come back.
 */
class DatabaseCommentModelTest
{
  @Test
  void commentsAreAddedEditedAndRemoved() throws Exception
  {
    DefaultDatabaseModel model = TestDatabase.loginToNewProject(DatabaseRole.ROLE_OPERATOR);
    DatabaseEntry entry = newEntry(model);
    DatabaseCommentModel comments = new DatabaseCommentModel();
    comments.setDatabaseModel(model);

    comments.init(new ArrayList<>());
    submit(comments, "first");
    DatabaseUtil.setComments(model, entry, comments.getComments());
    assertEquals(List.of("first"), texts(model, entry));

    // Opened again and stored unchanged, then edited and followed by a new comment: nothing
    // doubles, the edit is kept and the new comment is added beside it.
    reopen(model, entry, comments);
    DatabaseUtil.setComments(model, entry, comments.getComments());
    assertEquals(List.of("first"), texts(model, entry));
    comments.edit(0);
    submit(comments, "changed");
    submit(comments, "second");
    DatabaseUtil.setComments(model, entry, comments.getComments());
    assertEquals(List.of("changed", "second"), texts(model, entry));

    reopen(model, entry, comments);
    comments.remove(comments.getComments().stream().map(DatabaseComment::getComment).collect(Collectors.toList())
        .indexOf("changed"));
    DatabaseUtil.setComments(model, entry, comments.getComments());
    assertEquals(List.of("second"), texts(model, entry));

    // The quality control view's list stores a comment at once, and shows none once nothing is
    // selected.
    DirectDatabaseCommentModel direct = new DirectDatabaseCommentModel();
    direct.setDatabaseModel(model);
    direct.setCommentedObject(entry);
    submit(direct, "stored at once");
    assertEquals(List.of("second", "stored at once"), texts(model, entry));
    direct.setCommentedObject(null);
    assertEquals(List.of(), direct.getComments());
  }

  @Test
  void referenceAndAttachmentAreStoredAndTheFileComesBack(@TempDir Path dir) throws Exception
  {
    DefaultDatabaseModel model = TestDatabase.loginToNewProject(DatabaseRole.ROLE_OPERATOR);
    DatabaseEntry entry = newEntry(model);
    byte[] bytes = new byte[3000];
    new java.util.Random(7).nextBytes(bytes);
    File file = Files.write(dir.resolve("data.bin"), bytes).toFile();

    model.setReferences(entry, List.of(model.createReference("Smith 2020", "A study")));
    model.setAttachments(entry, List.of(model.createAttachment(file.getName(), "raw data", file)));

    DatabaseEntry read = reread(model, entry);
    List<DatabaseReference> references = model.getReferences(read.getReferenceIds());
    assertEquals("Smith 2020", references.get(0).getName());
    DatabaseAttachment attachment = model.getAttachments(read.getAttachmentIds()).get(0);
    assertEquals("data.bin", attachment.getFileName());
    File back = dir.resolve("back.bin").toFile();
    try (FileOutputStream out = new FileOutputStream(back))
    {
      model.readAttachment(attachment, out);
    }
    assertArrayEquals(bytes, Files.readAllBytes(back.toPath()));
  }

  static DatabaseEntry newEntry(DefaultDatabaseModel model) throws Exception
  {
    DatabaseInstance instance = model.createInstance(
        model.createDefinition("Rate", model.createUnit("m"), new ArrayList<>(), new HashMap<>()), GUID.create(),
        new ArrayList<>(), null);
    return model.createEntryFor(instance, new DatabaseIndex[0]);
  }

  /** Fills the list with the stored comments, as an editor does when it opens. */
  static void reopen(DefaultDatabaseModel model, DatabaseEntry entry, DatabaseCommentModel comments) throws Exception
  {
    comments.init(model.getComments(entry.getCommentIds()));
  }

  /** Types the text into the comment field and presses Submit. */
  static void submit(DatabaseCommentModel comments, String text) throws Exception
  {
    comments.clear();
    comments.getDocument().insertString(0, text, null);
    comments.submit();
  }

  /** The entry as read from the database again. */
  static DatabaseEntry reread(DefaultDatabaseModel model, DatabaseEntry entry) throws Exception
  {
    BelbezoDatabase.getDatabase().clearCaches();
    return model.getEntry(model.getInstance(entry.getInstance().getId()), new DatabaseIndex[0]);
  }

  static List<String> texts(DefaultDatabaseModel model, DatabaseEntry entry) throws Exception
  {
    return model.getComments(reread(model, entry).getCommentIds()).stream().map(DatabaseComment::getComment)
        .sorted().collect(Collectors.toList());
  }
}
