package com.jz.jar.oa;

import com.jz.jar.oa.repository.OAUserRepository;
import com.jz.jooq.oa.tables.records.UserRecord;

import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.util.List;

import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Does a caller's part: hands the repositories a DSLContext through Spring and uses them.
 * The database is named by the system property oa.jdbc.url.
 */
public class OAExample {
    /**
     * Falls back to a local MariaDB test database as root when the property is unset.
     */
    public static final String URL = System.getProperty("oa.jdbc.url", "jdbc:mariadb://localhost:3306/test?user=root");

    /**
     * Connects, makes the tables from oa.sql where they are missing, and returns a context that
     * holds the DSLContext and scans the repositories.
     */
    public static AnnotationConfigApplicationContext context() throws Exception {
        DSLContext dsl = DSL.using(DriverManager.getConnection(URL), SQLDialect.MARIADB);
        String schema = new String(OAExample.class.getResourceAsStream("/oa.sql").readAllBytes(),
                StandardCharsets.UTF_8);
        // Splits on every semicolon, so oa.sql must hold none inside a literal or comment. Blank
        // pieces, such as the text after the last statement, are skipped.
        for (String statement : schema.split(";")) {
            if (!statement.isBlank()) {
                dsl.execute(statement);
            }
        }
        AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
        // Registered before scan and refresh so the autowired DSLContext in every repository
        // resolves to this one connection.
        ctx.registerBean(DSLContext.class, () -> dsl);
        ctx.scan("com.jz.jar.oa.repository");
        ctx.refresh();
        return ctx;
    }

    public static void main(String[] args) throws Exception {
        try (AnnotationConfigApplicationContext ctx = context()) {
            OAUserRepository users = ctx.getBean(OAUserRepository.class);
            for (String uid : List.of("example-1", "example-2")) {
                UserRecord record = new UserRecord();
                record.setUid(uid);
                record.setStatus(1);
                record.setChineseName("Name " + uid);
                record.setDeptId("example-dept");
                // createUser overwrites an existing uid, so running this again does not fail on
                // duplicates.
                users.createUser(record);
            }
            System.out.println("getUser: " + users.getUser("example-1"));
            System.out.println("cntUsers: " + users.cntUsers(null, 1, "example-dept", null, null, null, null));
            System.out.println("getStaffNumByDeptIds: " + users.getStaffNumByDeptIds(List.of("example-dept")));
        }
    }
}
