/*
 * Builds a SQL Server script as text that empties a target database and refills its reference
 * data. Type tables come from Java enums, distribution names, distributions and their arguments
 * come from the distribution parser's metadata, and several tables are copied row by row from a
 * source connection. Every part is appended to one StringBuilder through small helpers, so the
 * script's text order is the order of the calls. main runs generateDeleteAll before
 * generatePopulateAll and prints the result. The ids that addDistributions writes depend on the
 * identity counters being reset earlier in the same script.
 */
package se.belbezo.newdb.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.belbezo.facilialib.util.StringUtil;
import se.belbezo.math.common.DistributionParser;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.stat.samp.AbstractDistribution;
import se.belbezo.newdb.domain.DatabaseCollectionType;
import se.belbezo.newdb.domain.DatabaseIndexList;
import se.belbezo.newdb.domain.DatabaseInterpolationType;
import se.belbezo.newdb.domain.DatabaseUndefinedTypes;
import se.belbezo.newdb.domain.sql.DatabaseNumType;
import se.belbezo.newdb.domain.sql.BelbezoDatabase;

public class PopulateDatabaseScriptGenerator {

    /**
     * Holds the whole script in call order; toString returns it.
     */
    private final StringBuilder script = new StringBuilder();
    /**
     * Taken from StringUtil and appended after each statement or comment line.
     */
    private final String lineSeparator;
    /**
     * Read only by copyTable; the generated script is never run against it.
     */
    private final Connection connection;

    /**
     * The script starts with USE on the named database and a blank line. That name is the database
     * the script runs against, which need not be the one sourceConnection reads; main uses two
     * different databases.
     */
    public PopulateDatabaseScriptGenerator(Connection sourceConnection, String scriptedDatabaseName) {
        connection = sourceConnection;
        lineSeparator = StringUtil.getLineSeparator();
        script.append("USE [").append(scriptedDatabaseName).append("]");
        newLine();
        newLine();
    }

    /**
     * Turns every row of the source table into one INSERT statement in the script.
     */
    private void copyTable(String tableName) throws SQLException {
        List<String> columnNames = new ArrayList<String>();
        ResultSet rs = connection.getMetaData().getColumns(
                null, null, tableName, null);
        while (rs.next()) {
            columnNames.add(rs.getString(4));
        }
        rs.close();

        Statement stmt = connection.createStatement();
        rs = stmt.executeQuery("SELECT * FROM " + tableName);
        ResultSetMetaData rsMetadata = rs.getMetaData();
        int columnCount = rsMetadata.getColumnCount();
        // Auto-increment columns are left out so the target assigns its own identity values. SQL
        // Server's INSERT without a column list expects every non-identity column in table order,
        // which is the order kept here.
        List<Integer> colsToCopy = new ArrayList<Integer>();
        for (int i = 1; i <= columnCount; i++) {
            if (!rsMetadata.isAutoIncrement(i)) {
                colsToCopy.add(i);
            }
        }
        while (rs.next()) {
            Object[] values = new Object[colsToCopy.size()];
            for (int i = 0; i < colsToCopy.size(); i++) {
                values[i] = rs.getObject(colsToCopy.get(i));
            }
            insert(tableName, values);
        }
        rs.close();
        stmt.close();
    }

    public void newLine() {
        script.append(lineSeparator);
    }

    public void print(String text) {
        script.append(text);
    }

    public void comment(String text) {
        script.append("--").append(text);
        newLine();
    }

    public void massiveComment(String text) {
        script.append("/******").append(text).append(" ******/");
        newLine();
    }

    /**
     * Writes values positionally with no column list: null becomes NULL, a String is quoted with
     * inner single quotes doubled, so O'Brien becomes 'O''Brien', and any other object is written
     * through its string form, so an Integer appears as a bare number.
     */
    public void insert(String tableName, Object... values) {
        script.append("INSERT INTO [dbo].[").append(tableName).append("] VALUES (");
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null) {
                script.append("NULL");
            } else if (values[i] instanceof String) {
                script.append("'").append(((String) values[i]).replace("'", "''")).append("'");
            } else {
                script.append(values[i]);
            }
            if (i < values.length - 1) {
                script.append(",");
            }
        }
        script.append(")");
        newLine();
    }

    /**
     * Ids are positions counted from 0, so an enum with values A and B yields VALUES (0,'A') and
     * VALUES (1,'B'), followed by a blank line.
     */
    private void insertType(String tableName, Enum<?>[] values) {
        comment("Adding types for " + tableName);
        for (int i = 0; i < values.length; i++) {
            insert(tableName, i, values[i].toString());
        }
        newLine();
    }

    /**
     * Emits a DELETE with no WHERE clause, so every row of the table goes.
     */
    private void deleteTable(String name) {
        String tableName = new StringBuilder("[dbo].[").append(name).append("]").toString();
        script.append("DELETE FROM ").append(tableName);
        newLine();
    }

    private void resetIdentity(String name) {
        String tableName = new StringBuilder("[dbo].[").append(name).append("]").toString();
        // RESEED to 0 makes identity numbering restart instead of continuing after the deleted
        // rows; in a table that has held rows the next row then gets 1.
        script.append("DBCC CHECKIDENT('").append(tableName).append("', RESEED, 0)");
        newLine();
    }

    @Override
    public String toString() {
        return script.toString();
    }

    /**
     * Reads type and system rows from the source database and prints the finished script to
     * standard output; nothing is executed against the target here.
     */
    public static void main(String[] args) throws SQLException, ClassNotFoundException {
        Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
        String url = "jdbc:sqlserver://10.0.0.47:1457;databasename=faciliaparamdbv2";
        Connection sourceCon = DriverManager.getConnection(url, "user", "<password>");

        PopulateDatabaseScriptGenerator generator = new PopulateDatabaseScriptGenerator(sourceCon, "belbezo_db_template");
        // Deletion and reseeding must come before population, because addDistributions numbers its
        // rows from 1 on the assumption that the counters were just reset.
        generator.generateDeleteAll();
        generator.generatePopulateAll();

        System.out.println(generator.toString());
    }

    /**
     * Empties the tables with the _To_ tables first and the type tables last, then reseeds the
     * identity counters of a subset of them.
     */
    private void generateDeleteAll() throws SQLException {
        massiveComment("Delete information from tables");
        deleteTable("tblComment_To_Id");
        deleteTable("tblDocument_To_Id");
        deleteTable("tblReference_To_Id");
        deleteTable("tblTag_To_Instance");
        deleteTable("tblUser_To_Project");
        deleteTable("tblIndexList_to_IndexLists");
        deleteTable("tblIndex_To_IndexList");
        deleteTable("tblDistributionArgument_To_Distribution");
        deleteTable("tblSysUpdates");
        deleteTable("tblSysOperations");
        deleteTable("tblSysTables");
        deleteTable("tblComments");
        deleteTable("tblDocuments");
        deleteTable("tblReferences");
        deleteTable("tblHistory");
        deleteTable("tblCollectionData");
        deleteTable("tblCollections");
        deleteTable("tblReviews");
        deleteTable("tblValues");
        deleteTable("tblEntries");
        deleteTable("tblInstances");
        deleteTable("tblIndexes");
        deleteTable("tblDefinitions");
        deleteTable("tblIndexList");
        deleteTable("tblTags");
        deleteTable("tblUnits");
        deleteTable("tblUsers");
        deleteTable("tblRoles");
        deleteTable("tblProjects");
        deleteTable("tblDistributions");
        deleteTable("tblDistributionArguments");
        deleteTable("tblDistributionNames");
        deleteTable("tblCollectionInterpolationTypes");
        deleteTable("tblCollectionTypes");
        deleteTable("tblDefinitionTypes");
        deleteTable("tblEventsTypes");
        deleteTable("tblIndexListTypes");
        deleteTable("tblIdTypes");
        deleteTable("tblValueTypes");
        deleteTable("tblNumTypes");
        deleteTable("tblUndefinedTypes");
        deleteTable("tblUsabilityTypes");
        // Only the tables listed below are reseeded. The type tables, tblRoles, tblSysOperations,
        // tblSysUpdates and tblCollectionData are emptied but keep their counters.
        massiveComment("Reseting identity counters");
        resetIdentity("tblComment_To_Id");
        resetIdentity("tblDocument_To_Id");
        resetIdentity("tblReference_To_Id");
        resetIdentity("tblTag_To_Instance");
        resetIdentity("tblUser_To_Project");
        resetIdentity("tblIndexList_to_IndexLists");
        resetIdentity("tblIndex_To_IndexList");
        resetIdentity("tblDistributionArgument_To_Distribution");
        resetIdentity("tblSysTables");
        resetIdentity("tblComments");
        resetIdentity("tblDocuments");
        resetIdentity("tblReferences");
        resetIdentity("tblHistory");
        resetIdentity("tblCollections");
        resetIdentity("tblReviews");
        resetIdentity("tblValues");
        resetIdentity("tblEntries");
        resetIdentity("tblInstances");
        resetIdentity("tblIndexes");
        resetIdentity("tblDefinitions");
        resetIdentity("tblIndexList");
        resetIdentity("tblTags");
        resetIdentity("tblUnits");
        resetIdentity("tblUsers");
        resetIdentity("tblProjects");
        resetIdentity("tblDistributions");
        resetIdentity("tblDistributionArguments");
        resetIdentity("tblDistributionNames");
    }

    /**
     * Fills the type tables, the distribution tables, the system tables and the roles, in that
     * order, each section headed by a comment in the script.
     */
    private void generatePopulateAll() throws SQLException {
        massiveComment("Script for initial population of Belbezo Database");
        newLine();

        massiveComment("Adding types");
        newLine();

        // Enum-based type tables get ids from enum order through insertType; the others are copied
        // from the source database with their auto-increment columns dropped.
        insertType("tblCollectionInterpolationTypes", DatabaseInterpolationType.values());
        insertType("tblCollectionTypes", DatabaseCollectionType.values());
        comment("Adding types for tblEventsTypes");
        copyTable("tblEventsTypes");
        newLine();
        comment("Adding types for tblIdTypes");
        copyTable("tblIdTypes");
        newLine();
        insertType("tblIndexListTypes", DatabaseIndexList.IndexListType.values());
        comment("Adding types for tblNumTypes");
        copyTable("tblNumTypes");
        newLine();
        insertType("tblUndefinedTypes", DatabaseUndefinedTypes.values());
        comment("Adding types for tblUsabilityTypes");
        copyTable("tblUsabilityTypes");
        newLine();
        comment("Adding types for tblValueTypes");
        copyTable("tblValueTypes");
        newLine();

        // Must run after the reseed written by generateDeleteAll, since its name, distribution and
        // argument ids are computed rather than read back.
        addDistributions();

        massiveComment("System info");
        comment("Adding system operations");
        copyTable("tblSysOperations");
        newLine();
        comment("Adding system tables");
        copyTable("tblSysTables");
        newLine();

        massiveComment("User management");
        comment("Adding roles");
        copyTable("tblRoles");
        newLine();
    }

    /**
     * Writes four linked sections: names, then distributions pointing to name ids, then arguments,
     * then link rows joining argument ids to distribution ids. Each id is a list position plus 1.
     */
    private void addDistributions() throws SQLException {
        // Each key's position in this list plus 1 becomes its distribution name id and distribution
        // id, so new keys belong at the end to keep existing ids.
        String[] keys = new String[] { "alpha", "anglit", "arcsin",
                "ald", "ade",
                "bern", "beta", "betageneral", "betabino", "betageo",
                "betanegbino", "pert",
                "bino", "bisa",
                "brad", "burr",
                "cauchy", "chi", "chi2", "cosine",
                "dagum", "delaporte", "unid", "erf", "erl",
                "exp", "ev", "evmin", "fali", "f", "fisk", "gam", "general",
                "gev", "gp", "geo", "gom", "histogrm", "hyse", "hyge", "invgam", "invg", "invhyge", "jsb", "jsu",
                "kuma", "laplace", "levy", "logb", "logn", "logn2", "logn3", "Logn4", "logn5",
                "logt", "logu",
                "logar", "logistic", "maxwell",
                "nakagami", "negbin", "ncx2", "norm", "norm2", "norm3", "pareto", "pareto2", "pearson5",
                "pearson6", "Point", "poiss", "polya", "pow", "powfunc", "pg",
                "quad", "rayl", "recipr", "rice", "semicircular",
                "t", "tra", "triang", "trigen",
                "normtrunc", "tsp", "uquad", "unif",
                "wbl", "wbl3p", "tls" };
        List<FunctionDistributionMetadata> metadatas = new ArrayList<FunctionDistributionMetadata>();
        for (String key : keys) {
            // One metadata entry per key, kept in key order; that order sets the ids used below.
            metadatas.add(DistributionParser.getInstance().getMetadata(key));
        }

        massiveComment("Adding distributions");
        comment("Adding distribution names");
        // Name ids are the list position i plus 1, the identity values that follow the reseed to
        // 0. tblDistributions rows refer to them through this map.
        Map<FunctionDistributionMetadata, Integer> metadataToNameId = new HashMap<FunctionDistributionMetadata, Integer>();
        for (int i = 0; i < metadatas.size(); i++) {
            FunctionDistributionMetadata metadata = metadatas.get(i);
            String name = BelbezoDatabase.getDatabase().createDistributionName(metadata);

            insert("tblDistributionNames", name);

            // If two keys yield equal metadata, the map keeps the later position, so both
            // distribution rows point to that name id.
            metadataToNameId.put(metadata, i + 1);
        }
        newLine();

        comment("Adding distributions");
        Map<FunctionDistributionMetadata, Integer> metadataToDistributionId = new HashMap<FunctionDistributionMetadata, Integer>();
        comment("Adding distribution info");
        for (int i = 0; i < metadatas.size(); i++) {
            FunctionDistributionMetadata metadata = metadatas.get(i);
            int version = DistributionParser.getInstance().getVersion(metadata);

            // Caps the description at 250 characters: 300 characters are cut to 250, and 249 or
            // 250 are kept whole.
            String description = metadata.getDescription().length() > 249 ? metadata.getDescription().substring(0, 250) :
                    metadata.getDescription();
            // Column order is name id, parser version, group, description and group key.
            insert("tblDistributions",
                    metadataToNameId.get(metadata),
                    version,
                    metadata.getGroup(),
                    description,
                    metadata.getGroupKey());
            // Distribution ids are the same i plus 1 as the name ids, relying on tblDistributions
            // also being reseeded.
            metadataToDistributionId.put(metadata, i + 1);
        }
        newLine();

        comment("Adding distribution arguments");
        Map<String, Integer> keyToDistributionArgumentId = new HashMap<String, Integer>();
        // As with the distribution keys, each argument's position here plus 1 becomes its id. Every
        // key must be TR_MIN, TR_MAX or a parameter of a listed distribution; otherwise the lookup
        // below yields null and reading its type fails.
        keys = new String[] {
                "trmax", "trmin",
                "alpha", "beta", "t", "s", "mu", "sigma", "p", "phi", "kappa", "min", "max", "n",
                "a", "b", "c", "lambda", "gamma", "d", "mode", "scale", "v", "k", "h", "m", "v1", "v2", "x",
                "theta", "eta", "epsilon", "mean", "sd", "sigma2", "gm", "gsd", "p1", "x1", "p2", "x2",
                "w", "r", "delta", "q", "alpha1", "alpha2", "value", "values", "inorder", "pos", "bottom", "top", "nu" };
        // When several distributions share a parameter key, the last one put here wins, so its
        // name, type and description are what the argument row shows.
        Map<String, FunctionParameterMetadata<?>> keyToMetadata = new HashMap<String, FunctionParameterMetadata<?>>();
        keyToMetadata.put(AbstractDistribution.TR_MAX_METADATA.getKey(), AbstractDistribution.TR_MAX_METADATA);
        keyToMetadata.put(AbstractDistribution.TR_MIN_METADATA.getKey(), AbstractDistribution.TR_MIN_METADATA);
        for (int i = 0; i < metadatas.size(); i++) {
            FunctionDistributionMetadata metadata = metadatas.get(i);
            for (FunctionParameterMetadata<?> param : metadata.getParameterMetadata()) {
                keyToMetadata.put(param.getKey(), param);
            }
        }
        List<FunctionParameterMetadata> args = new ArrayList<FunctionParameterMetadata>();
        for (String key : keys) {
            args.add(keyToMetadata.get(key));
        }

        // The stored type is DatabaseNumType's code for the parameter's Java type. Because
        // keyToMetadata is keyed by getKey, param.getKey() here equals the key from the list.
        for (int i = 0; i < args.size(); i++) {
            FunctionParameterMetadata<?> param = args.get(i);
            int type = DatabaseNumType.getType(param.getParameterType());
            insert("tblDistributionArguments", param.getName(), type, param.getKey(), param.getDescription());
            keyToDistributionArgumentId.put(param.getKey(), i + 1);
        }
        newLine();

        comment("Connecting distribution arguments with distributions");
        // Each distribution gets one link row per parameter plus one for TR_MIN and one for
        // TR_MAX, so a distribution with 2 parameters yields 4 rows. A parameter key missing from
        // the argument list gives a null id, which insert writes as NULL.
        for (int i = 0; i < metadatas.size(); i++) {
            FunctionDistributionMetadata metadata = metadatas.get(i);
            Integer dId = metadataToDistributionId.get(metadata);
            for (FunctionParameterMetadata<?> param : metadata.getParameterMetadata()) {
                Integer pId = keyToDistributionArgumentId.get(param.getKey());
                insert("tblDistributionArgument_To_Distribution", pId, dId);
            }
            insert("tblDistributionArgument_To_Distribution",
                    keyToDistributionArgumentId.get(AbstractDistribution.TR_MIN_METADATA.getKey()), dId);
            insert("tblDistributionArgument_To_Distribution",
                    keyToDistributionArgumentId.get(AbstractDistribution.TR_MAX_METADATA.getKey()), dId);
        }
    }
}
