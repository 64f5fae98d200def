// Stand-in for the host platform's class: names the database a statement runs on. The stand-in
// host has one database, so every route leads to it.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute main = new DBRoute("main");
    public static final DBRoute base = new DBRoute("sys");
    public static final DBRoute log = new DBRoute("log");

    public DBRoute(String routeKey) {
    }
}
