package se.belbezo.newdb.domain.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import se.belbezo.newdb.domain.DatabaseProject;
import se.belbezo.newdb.domain.DatabaseRole;
import se.belbezo.newdb.domain.DatabaseUser;
import se.belbezo.newdb.util.DatabaseUtil;

/**
 * Auxilliary class that keeps track of the DatabaseUsers of the database.
 */
public class UserCache extends AbstractDatabaseTableCache<DatabaseUser> {

    private static final long serialVersionUID = 4191455005203342606L;

    transient PreparedStatement addUserStmt;

    transient PreparedStatement getByIdStmt;

    transient PreparedStatement getByNameAndPasswordStmt;

    transient PreparedStatement getRoleByUserAndProjectStmt;

    transient PreparedStatement getReviewersStmt;

    transient PreparedStatement setRoleStmt;

    transient PreparedStatement deleteRoleStmt;

    transient PreparedStatement addRoleStmt;
    
    private transient PreparedStatement getByRole;

    @Override
    public String getIdColumn() {
        return "user_id";
    }

    @Override
    public String getTableName() {
        return "tblUsers";
    }

    public synchronized DatabaseUser add(String login, String pass, String name,
            String organisation, String email, boolean god) throws SQLException {

        DatabaseUser user = new DatabaseUser(-1, login, pass, name, organisation, email, true, god);
        
        if( DatabaseUtil.isClosedOrNull(addUserStmt)) {
            String sql = "INSERT INTO tblUsers( login,password,name,organisation,email,is_active_account, is_system_administrator ) VALUES(?,?,?,?,?,?,?)";
            addUserStmt = getDatabase().getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        }
        
        addUserStmt.setString(1, login);
        addUserStmt.setString(2, pass);
        addUserStmt.setString(3, name);
        addUserStmt.setString(4, organisation);
        addUserStmt.setString(5, email);
        addUserStmt.setBoolean(6, true);
        addUserStmt.setBoolean(7, god);
        addUserStmt.executeUpdate();
        
        // The new id is the key the database generated for the row just inserted.
        int id = getGeneratedId(addUserStmt);
        user.setId( id );
        putInCache(id, user);
        return user;
    }

    @Override
    public synchronized DatabaseUser read(int id) throws SQLException {
        if( DatabaseUtil.isClosedOrNull(getByIdStmt)) {
            String sql = "SELECT login,password,name,organisation,email,is_active_account,is_system_administrator FROM tblUsers WHERE user_id=?";
            getByIdStmt = getDatabase().getConnection().prepareStatement(sql);
        }

        DatabaseUser user = null;
        getByIdStmt.setInt(1, id);
        ResultSet rs = getByIdStmt.executeQuery();

        if( rs.next() ) {
            String login = rs.getString(1);
            String password = rs.getString(2);
            String name = rs.getString(3);
            String organisation = rs.getString(4);
            String email = rs.getString(5);
            boolean isActiveAccount = rs.getBoolean(6);
            boolean isGod = rs.getBoolean(7);

            user = new DatabaseUser(id, login, password, name, organisation, email, isActiveAccount, isGod);
        }
        rs.close();

        return user;
    }

    public synchronized DatabaseUser getByNameAndPassword(String login,
            String passwd) throws SQLException {
        
        if( DatabaseUtil.isClosedOrNull(getByNameAndPasswordStmt) ) {
            String sql = "SELECT user_id FROM tblUsers WHERE login=? AND password=?";
            getByNameAndPasswordStmt = getDatabase().getConnection().prepareStatement(sql);
        }
        
        getByNameAndPasswordStmt.setString(1, login);
        getByNameAndPasswordStmt.setString(2, passwd);
        DatabaseUser user = null;
        
        ResultSet rs = getByNameAndPasswordStmt.executeQuery();
        if( rs.next() ) {
            int id = rs.getInt(1);
            user = getById(id);
        }
        
        rs.close();
        return user;
    }

    /**
     * Gets a role for an specified user-project combination.
     * <p>
     * The details of the role is undefined, all roles should be obtained from the role cache.
     * 
     * @param user the user to get the role for
     * @param project the project to get the role for
     * @return the given role based on the project-user combination
     * @throws SQLException
     */
    public synchronized DatabaseRole getUserRole(DatabaseUser user, DatabaseProject project) throws SQLException {
        if( DatabaseUtil.isClosedOrNull(getRoleByUserAndProjectStmt) ) {
            String sql = "SELECT role_id FROM tblUser_To_Project WHERE user_id=? AND project_id=?";
            getRoleByUserAndProjectStmt = getDatabase().getConnection().prepareStatement(sql);
        }

        getRoleByUserAndProjectStmt.setInt(1, user.getId());
        getRoleByUserAndProjectStmt.setInt(2, project.getId());
        ResultSet rs = getRoleByUserAndProjectStmt.executeQuery();

        DatabaseRole role = null;
        if( rs.next() ) {
            int id = rs.getInt(1);
            role = getDatabase().getRoleCache().getById(id);
        }
        
        rs.close();
        return role;
    }

    /**
     * Gets the users of a specific role.
     * 
     * @param projectId the id of the project the users belong to
     * @param role the role in question
     * @return a collection of users
     * @throws SQLException
     */
    public synchronized Collection<DatabaseUser> getByRole(int projectId, int role) throws SQLException {
        String sql = "SELECT user_id FROM tblUser_To_Project WHERE role_id="+role+" AND project_id=?";
        getByRole = getDatabase().getConnection().prepareStatement(sql);
        
        getByRole.setInt(1, projectId);
        ResultSet rs = getByRole.executeQuery();
        
        Set<DatabaseUser> users = new TreeSet<DatabaseUser>();
        while( rs.next() ) {
            int id = rs.getInt(1);
            users.add( getById(id) );
        }
        
        rs.close();
        // The statement holds this call's role in its SQL, so it is closed rather than kept.
        getByRole.close();
        return users;
    }

    public Collection<DatabaseUser> getReviewers(int projectId) throws SQLException {
        return getByRole(projectId, DatabaseRole.ROLE_REVIEWER);
    }

    /**
     * Adds a role for a user in a project
     * 
     * @param user the user
     * @param project the project
     * @param role the role for the user
     * @throws SQLException
     */
    public synchronized void addRole(DatabaseUser user, DatabaseProject project, DatabaseRole role) throws SQLException {
        if( DatabaseUtil.isClosedOrNull(addRoleStmt) ) {
            String sql = "INSERT INTO tblUser_To_Project (user_id,project_id,role_id) VALUES (?,?,?)";
            addRoleStmt = getDatabase().getConnection().prepareStatement(sql);
        }

        addRoleStmt.setInt(1, user.getId());
        addRoleStmt.setInt(2, project.getId());
        addRoleStmt.setInt(3, role.getId());
        addRoleStmt.executeUpdate();
    }

    /**
     * Sets the role for a user in a project
     * 
     * @param user the user to set the role for
     * @param project the project to set the role for
     * @param role the role to set
     * @throws SQLException
     */
    public synchronized void setRole(DatabaseUser user, DatabaseProject project, DatabaseRole role) throws SQLException {
        if( DatabaseUtil.isClosedOrNull(setRoleStmt) ) {
            String sql = "UPDATE tblUser_To_Project SET role_id=? WHERE user_id=? AND project_id=?";
            setRoleStmt = getDatabase().getConnection().prepareStatement(sql);
        }

        setRoleStmt.setInt(1, role.getId());
        setRoleStmt.setInt(2, user.getId());
        setRoleStmt.setInt(3, project.getId());
        setRoleStmt.executeUpdate();
    }

    /**
     * Removes all role definitions that references the specified project-user combination
     * 
     * @param user the user to remove the role for
     * @param project the project to remove the role for
     * @throws SQLException
     */
    public synchronized void removeRole(DatabaseUser user, DatabaseProject project) throws SQLException {
        if( DatabaseUtil.isClosedOrNull(deleteRoleStmt) ) {
            String sql = "DELETE FROM tblUser_To_Project WHERE user_id=? AND project_id=?";
            deleteRoleStmt = getDatabase().getConnection().prepareStatement(sql);
        }

        deleteRoleStmt.setInt(1, user.getId());
        deleteRoleStmt.setInt(2, project.getId());
        deleteRoleStmt.executeUpdate();
    }
}
