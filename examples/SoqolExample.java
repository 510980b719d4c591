import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Connects with the URL given as the argument, creates a table if it is missing, inserts two rows
 * through a PreparedStatement, reads them back and prints them.
 */
public class SoqolExample {

    public static void main(String[] args) throws SQLException {
        if (args.length != 1) {
            System.err.println("usage: SoqolExample jdbc:soqol://user:password@host:port/database");
            System.exit(2);
        }
        try (Connection conn = DriverManager.getConnection(args[0]);
             Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("create table if not exists example_people(id int, name varchar(40))");
            stmt.executeUpdate("delete from example_people");

            try (PreparedStatement insert = conn.prepareStatement("insert into example_people values (?, ?)")) {
                insert.setInt(1, 1);
                insert.setString(2, "Ada");
                insert.executeUpdate();
                insert.setInt(1, 2);
                insert.setString(2, "Grace");
                insert.executeUpdate();
            }

            try (ResultSet rs = stmt.executeQuery("select id, name from example_people order by id")) {
                while (rs.next()) {
                    System.out.println(rs.getInt("id") + " " + rs.getString("name"));
                }
            }
        }
    }
}
