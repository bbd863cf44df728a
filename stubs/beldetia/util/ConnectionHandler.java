/*
 * Stand-in for the chemistry library's ConnectionHandler: a small working
 * replacement that holds a JDBC connection, or opens one from driver, URL,
 * login and password.
 */
package beldetia.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ConnectionHandler {

    private Connection connection;
    private String propertyTable;
    private String driver;
    private String url;
    private String loginName;
    private String password;

    public ConnectionHandler() {
        this(false);
    }

    public ConnectionHandler(boolean multiThreaded) {
    }

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public void setPropertyTable(String propertyTable) {
        this.propertyTable = propertyTable;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void connectToDatabase() throws SQLException, ClassNotFoundException {
        if (driver != null) {
            Class.forName(driver);
        }
        connection = DriverManager.getConnection(url, loginName, password);
    }

    public void close() throws SQLException {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }
}
