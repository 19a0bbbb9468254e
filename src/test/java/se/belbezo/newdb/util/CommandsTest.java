package se.belbezo.newdb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Commands 19 to 21, run as their users run them: in their own JVM, with the SQL Server stand-in
 * pointed at this machine, against the databases .ci/run makes under the names their URLs give.
 */
class CommandsTest
{
  private List<String> run(Class<?> command) throws Exception
  {
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-Dsqlserver.stand-in.host=127.0.0.1:3306", "-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"), command.getName())
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(0, p.waitFor(), out);
    return Arrays.asList(out.split("\n"));
  }

  @Test
  void updateDistributionsListsEachDistributionsArguments() throws Exception
  {
    List<String> lines = run(UpdateDistributions.class);
    assertTrue(lines.contains("[Mean, Standard deviation, Truncation minimum, Truncation maximum]"), lines.toString());
    assertEquals(91, lines.stream().filter(l -> l.startsWith("[")).count());
  }

  @Test
  void listTableColumnsPrintsTheReviewColumns() throws Exception
  {
    assertEquals(List.of("review_id", "instance_id", "user_id", "date_time", "is_accepted", "is_open"),
        run(ListTableColumns.class).subList(2, 8));
  }

  @Test
  void populationScriptDeletesCopiesTypesAndAddsCatalogue() throws Exception
  {
    String script = String.join("\n", run(PopulateDatabaseScriptGenerator.class));
    assertTrue(script.contains("DELETE FROM [dbo].[tblUser_To_Project]"), script);
    assertTrue(script.contains("INSERT INTO [dbo].[tblValueTypes] VALUES (1,'Value'"), script);
    assertTrue(script.contains("INSERT INTO [dbo].[tblDistributionNames] VALUES ('Normal(mu,sigma)')"), script);
    // After the DELETE and the reseed to 0, SQL Server numbers each table's rows from 1: Alpha is
    // name and distribution 1, trmax and trmin are arguments 1 and 2, alpha and beta 3 and 4.
    String link = "INSERT INTO [dbo].[tblDistributionArgument_To_Distribution] VALUES ";
    assertTrue(script.contains("--Adding distribution names\nINSERT INTO [dbo].[tblDistributionNames] VALUES ('Alpha(alpha,beta)')"), script);
    assertTrue(script.contains("--Adding distribution info\nINSERT INTO [dbo].[tblDistributions] VALUES (1,1,'Alpha'"), script);
    assertTrue(script.contains("--Adding distribution arguments\nINSERT INTO [dbo].[tblDistributionArguments] VALUES ('Truncation maximum',0,'trmax'"), script);
    assertTrue(script.contains(link + "(3,1)\n" + link + "(4,1)\n" + link + "(2,1)\n" + link + "(1,1)\n"), script);
  }
}
