/*
 * Models a user reply: message, Integer status and a list of Data entries with id, name, email and
 * password.
 */
package cashflow.project.fy.catatankeuangan.model;

import java.util.List;

public class Users {

    public String message;
    public Integer status;

    public List<Data> data;

    public static class Data {
        public int id;
        public String name;
        public String email;
        public String password;
    }
}
