/*
 * Tests the user, work-address and welfare repositories against the live database that
 * OAExample.context() connects to, judging each call by the rows stored before and after it. One
 * Spring context is built for the whole class and closed after the last test. Before each test the
 * user, work-address and welfare tables are emptied, so a test sees only the rows it adds. Users
 * are created through createUser with just uid and status, then single columns are written
 * straight to the table with set, so most repository reads run against states they did not write
 * themselves.
 */
package com.jz.jar.oa.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.jz.jar.oa.OAExample;
import com.jz.jooq.oa.Tables;
import com.jz.jooq.oa.tables.User;
import com.jz.jooq.oa.tables.records.UserRecord;
import com.jz.jooq.oa.tables.records.UserWelfareRecord;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jooq.DSLContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class OARepositoriesTest {
    /**
     * Short handle on the user table, used by truncate, set and fetchCount.
     */
    private static final User U = Tables.USER;
    private static AnnotationConfigApplicationContext ctx;
    private static DSLContext dsl;
    private static OAUserRepository users;

    @BeforeAll
    static void start() throws Exception {
        // context() also runs oa.sql, so the tables exist before any repository bean is fetched.
        ctx = OAExample.context();
        dsl = ctx.getBean(DSLContext.class);
        users = ctx.getBean(OAUserRepository.class);
    }

    @AfterAll
    static void stop() {
        ctx.close();
    }

    @BeforeEach
    void empty() {
        // Emptying all three tables before each test keeps the expected counts and lists free of
        // rows left by other tests.
        dsl.truncate(U).execute();
        dsl.truncate(Tables.WORK_ADDRESS).execute();
        dsl.truncate(Tables.USER_WELFARE).execute();
    }

    /**
     * Goes through the repository itself and returns the record, so a test can change it and save
     * it again.
     */
    private static UserRecord add(String uid, int status) {
        UserRecord record = new UserRecord();
        record.setUid(uid);
        record.setStatus(status);
        users.createUser(record);
        return record;
    }

    /**
     * The shared type T ties the value to the column's type, so a mismatched value fails to
     * compile; the update touches only the row with that uid.
     */
    private static <T> void set(String uid, org.jooq.Field<T> field, T value) {
        dsl.update(U).set(field, value).where(U.UID.eq(uid)).execute();
    }

    private static List<String> uids(List<com.jz.jooq.oa.tables.pojos.User> list) {
        // Sorting lets tests compare uids without depending on the order the repository returns.
        return list.stream().map(com.jz.jooq.oa.tables.pojos.User::getUid).sorted().collect(Collectors.toList());
    }

    @Test
    void createUserInsertsAndOverwrites() {
        UserRecord record = add("u1", 1);
        record.setChineseName("new");
        // Saving a record with an existing uid is expected to overwrite that row, leaving one row
        // with the new name.
        users.createUser(record);
        assertEquals("new", users.getUserInfo("u1").getChineseName());
        assertEquals(1, dsl.fetchCount(U));
    }

    @Test
    void getUserOnlyWhileActive() {
        add("u1", 1);
        add("u2", 0);
        assertEquals("u1", users.getUser("u1").getUid());
        // A user with status 0 is hidden from getUser but still returned by getUserInfo; an
        // unknown uid gives null from both.
        assertNull(users.getUser("u2"));
        assertEquals("u2", users.getUserInfo("u2").getUid());
        assertNull(users.getUserInfo("none"));
    }

    @Test
    void getUsersByUids() {
        add("u1", 1);
        add("u2", 0);
        add("u3", 1);
        set("u1", U.CHINESE_NAME, "Li");
        set("u1", U.PHONE, "123");
        List<String> asked = List.of("u1", "u2");
        // mutGetUsers keeps only the active u1, while mutGetAllUsers returns both requested uids
        // whatever their status.
        assertEquals(List.of("u1"), uids(users.mutGetUsers(asked)));
        assertEquals(asked, uids(users.mutGetAllUsers(asked)));
        com.jz.jooq.oa.tables.pojos.User simple = users.multiGetSimpleUser(asked).get(0);
        assertEquals("Li", simple.getChineseName());
        // The phone was stored for u1, so a null here shows the simple form leaves the phone
        // column out.
        assertNull(simple.getPhone());
    }

    @Test
    void getStaffNumByDeptIdsCountsActiveStaff() {
        for (String uid : List.of("u1", "u2", "u3", "u4", "u5")) {
            // Result: d1 holds u1, u2 active and u3 inactive; u4 is active in d3, which is not
            // requested; u5 is inactive in d2.
            add(uid, uid.equals("u3") || uid.equals("u5") ? 0 : 1);
            set(uid, U.DEPT_ID, uid.equals("u5") ? "d2" : uid.equals("u4") ? "d3" : "d1");
        }
        // Only active staff count, so d1 gives 2, and d2, having no active staff, is absent rather
        // than mapped to 0.
        assertEquals(Map.of("d1", 2), users.getStaffNumByDeptIds(List.of("d1", "d2")));
    }

    @Test
    void cntAndFilterUsersByConditionsLimit() {
        for (int i = 1; i <= 4; i++) {
            // u4 is inactive, so three users match status 1.
            add("u" + i, i == 4 ? 0 : 1);
            set("u" + i, U.ATTENDANCE_ID, i);
        }
        assertEquals(3, users.cntUsers(null, 1, null, null, null, null, null));
        // Attendance ids rise with the uid number, so a descending page from offset 0, size 2,
        // gives u3 then u2; offset 2 leaves only u1.
        assertEquals(List.of("u3", "u2"), users.filterUsersByConditionsLimit(null, 1, null, null, null, null, null, 0, 2)
                .stream().map(com.jz.jooq.oa.tables.pojos.User::getUid).collect(Collectors.toList()));
        assertEquals(List.of("u1"), uids(users.filterUsersByConditionsLimit(null, 1, null, null, null, null, null, 2, 2)));
    }

    @Test
    void conditionsFilterEachField() {
        add("u1", 1);
        add("u2", 1);
        set("u1", U.DEPT_ID, "d1");
        set("u1", U.COMPANY_ID, "c1");
        set("u1", U.WORK_ADDR_ID, "a1");
        set("u1", U.ENGLISH_NAME, "Alice");
        set("u2", U.CHINESE_NAME, "Bob");
        set("u2", U.PHONE, "5551234");
        assertEquals(1, users.cntUsers(null, 1, "d1", null, null, null, null));
        assertEquals(1, users.cntUsers(null, 1, null, "c1", null, null, null));
        assertEquals(1, users.cntUsers(null, 1, null, null, "a1", null, null));
        // The keyword matches part of a value: "lic" inside "Alice", "ob" inside "Bob" and "5512"
        // inside "5551234".
        assertEquals(1, users.cntUsers(null, 1, null, null, null, "lic", null));
        assertEquals(1, users.cntUsers(null, 1, null, null, null, "ob", null));
        assertEquals(1, users.cntUsers(null, 1, null, null, null, "5512", null));
        // An empty department id applies no filter, so both active users are counted.
        assertEquals(2, users.cntUsers(null, 1, "", null, null, null, null));
        assertEquals(1, users.cntUsers(null, 1, null, null, null, null, List.of("d1")));
        // An empty department list matches nobody, unlike a null list.
        assertEquals(0, users.cntUsers(null, 1, null, null, null, null, List.of()));
    }

    @Test
    void filterUidsMatchesNames() {
        add("u1", 1);
        add("u2", 0);
        add("u3", 1);
        set("u1", U.CHINESE_NAME, "Wang");
        set("u2", U.ENGLISH_NAME, "Ann Wang");
        set("u3", U.PHONE, "Wang");
        // "Wang" matches u1's Chinese name and the inactive u2's English name, but not u3's phone,
        // so status is not filtered and phones are not searched.
        assertEquals(List.of("u1", "u2"), users.filterUids("Wang").stream().sorted().collect(Collectors.toList()));
        // An empty keyword returns every user.
        assertEquals(3, users.filterUids("").size());
    }

    @Test
    void filterUidsByConditionsLimitOrdersByJoinDate() {
        String[][] rows = {{"u1", "2020-03-01", "c1"}, {"u2", "2020-01-01", "c1"}, {"u3", "2020-01-01", "c1"},
                {"u4", "2019-01-01", "c2"}};
        for (String[] row : rows) {
            add(row[0], 1);
            set(row[0], U.JOIN_DATE, row[1]);
            set(row[0], U.COMPANY_ID, row[2]);
            set(row[0], U.ENGLISH_NAME, "Ann");
        }
        // The c1 filter drops u4; the earliest join date comes first, and the tie between u2 and
        // u3 on 2020-01-01 puts u3 first.
        assertEquals(List.of("u3", "u2"), users.filterUidsByConditionsLimit(null, "c1", "Ann", 0, 2));
        // A null keyword applies no name filter, and offset 2 reaches u1, the latest joiner.
        assertEquals(List.of("u1"), users.filterUidsByConditionsLimit(null, "c1", null, 2, 2));
    }

    @Test
    void updateUserWritesBasicInfo() {
        add("u1", 1);
        // Arguments are passed by position; the assertions below check a sample of them, including
        // status and attendance id.
        users.updateUser("u1", "Li", "Lee", "139", 2, "id", "bak", "cn", "China", "none", "city", "addr1",
                "addr2", "010", "Mom", "138", 1, 0, 1, "2021-05-01", 1, 42);
        com.jz.jooq.oa.tables.pojos.User user = users.getUserInfo("u1");
        assertEquals("Lee", user.getEnglishName());
        assertEquals(2, user.getStatus());
        assertEquals("138", user.getEmergencyPhone());
        assertEquals("2021-05-01", user.getJoinDate());
        assertEquals(42, user.getAttendanceId());
    }

    @Test
    void updateUserPositionInfoWritesPosition() {
        add("u1", 1);
        // Only a few of the written position fields are checked back.
        users.updateUserPositionInfo("u1", "web", "Ann", "2021-08-01", "2021-05-01", "2024-05-01", "fixed", "full",
                "d1", "p1", "s1", "none", "a1", "c1", "yes", "cc1");
        com.jz.jooq.oa.tables.pojos.User user = users.getUserInfo("u1");
        assertEquals("d1", user.getDeptId());
        assertEquals("2024-05-01", user.getContractEnd());
        assertEquals("cc1", user.getCostCenter());
    }

    @Test
    void updateBackgroundSurveyWritesSurvey() {
        add("u1", 1);
        // The survey value is expected to be stored as given.
        users.updateBackgroundSurvey("u1", "clean");
        assertEquals("clean", users.getUserInfo("u1").getBackgroundSurvey());
    }

    @Test
    void updateUserAccountInfoKeepsOldLeaveDaysOnlyOnAdjustment() {
        add("u1", 1);
        users.updateUserAccountInfo("u1", "6222", "bank", "area", "fund", "city", "sh", "tax", 5, "cert",
                users.getOldLeaveDays("u1"), "", 1);
        assertEquals(5, users.getOldLeaveDays("u1"));
        // Trace: the first call stores 5 annual days with no adjust date; getOldLeaveDays now
        // gives 5, yet the old-leave-days column stays null.
        assertNull(users.getUserInfo("u1").getOldLeaveDays());
        users.updateUserAccountInfo("u1", "6222", "bank", "area", "fund", "city", "sh", "tax", 5, "cert",
                users.getOldLeaveDays("u1"), "2022-01-01", 1);
        // Same 5 days with an adjust date: the date is still not stored, since the days did not
        // change.
        assertNull(users.getUserInfo("u1").getLeaveAdjustDate());
        users.updateUserAccountInfo("u1", "6222", "bank", "area", "fund", "city", "sh", "tax", 7, "cert",
                users.getOldLeaveDays("u1"), "2022-01-01", 1);
        com.jz.jooq.oa.tables.pojos.User user = users.getUserInfo("u1");
        // Changing 5 to 7 stores 7, keeps 5 as old leave days and records the adjust date.
        assertEquals(7, user.getAnnualLeaveDays());
        assertEquals(5, user.getOldLeaveDays());
        assertEquals("2022-01-01", user.getLeaveAdjustDate());
        assertEquals("6222", user.getBankAccount());
        // An unknown uid gives null.
        assertNull(users.getOldLeaveDays("none"));
    }

    @Test
    void updateUserStatusChangesStatus() {
        add("u1", 1);
        users.updateUserStatus("u1", 0);
        assertEquals(0, users.getUserInfo("u1").getStatus());
    }

    @Test
    void backInOfficeReinstates() {
        add("u1", 0);
        set("u1", U.RESIGNATION_DATE, "2022-01-01");
        // u1 starts inactive with a resignation date; afterwards getUser, which hides inactive
        // users, finds it with the date cleared and the new join date and contract set.
        users.backInOffice("u1", "2023-01-01", "2023-04-01", "2023-01-01", "2026-01-01", "fixed", "full");
        com.jz.jooq.oa.tables.pojos.User user = users.getUser("u1");
        assertNull(user.getResignationDate());
        assertEquals("2023-01-01", user.getJoinDate());
        assertEquals("full", user.getContractNature());
    }

    @Test
    void getMaxAttendanceIdCountsNullAsZero() {
        // An empty table and a user with no attendance id both give 0; only the explicit 9 raises
        // it.
        assertEquals(0, users.getMaxAttendanceId());
        add("u1", 1);
        assertEquals(0, users.getMaxAttendanceId());
        add("u2", 1);
        set("u2", U.ATTENDANCE_ID, 9);
        assertEquals(9, users.getMaxAttendanceId());
    }

    @Test
    void getExistPhonesReturnsStoredOnes() {
        add("u1", 1);
        set("u1", U.PHONE, "111");
        add("u2", 0);
        set("u2", U.PHONE, "222");
        // Of the requested phones only 111 is stored, so 333 is left out.
        assertEquals(List.of("111"), users.getExistPhones(List.of("111", "333")));
    }

    @Test
    void workAddresses() {
        // Rows are (id, enable): a1 enabled, a2 disabled.
        dsl.insertInto(Tables.WORK_ADDRESS).values("a1", 1).values("a2", 0).execute();
        OAWorkAddressRepository addresses = ctx.getBean(OAWorkAddressRepository.class);
        // The list holds only enabled addresses, while a single lookup returns the disabled a2 as
        // well, and null for an unknown id.
        assertEquals(List.of("a1"), addresses.getAllWorkAddress().stream()
                .map(com.jz.jooq.oa.tables.pojos.WorkAddress::getId).collect(Collectors.toList()));
        assertEquals(0, addresses.getWorkAddress("a2").getEnable());
        assertNull(addresses.getWorkAddress("none"));
    }

    @Test
    void userWelfareIsReplacedAndListed() {
        UserWelfareRepository welfare = ctx.getBean(UserWelfareRepository.class);
        welfare.updateUserWelfare("u1", List.of(new UserWelfareRecord("u1", 1), new UserWelfareRecord("u1", 2)));
        welfare.updateUserWelfare("u2", List.of(new UserWelfareRecord("u2", 1)));
        // The second call for u1 replaces its earlier 1 and 2 rather than adding to them, and u2's
        // row is untouched.
        welfare.updateUserWelfare("u1", List.of(new UserWelfareRecord("u1", 3), new UserWelfareRecord("u1", 5)));
        // The welfare rows are expected in descending idx order.
        assertEquals(List.of(5, 3), welfare.getUserWelfares("u1").stream()
                .map(com.jz.jooq.oa.tables.pojos.UserWelfare::getIdx).collect(Collectors.toList()));
        assertEquals(1, welfare.getUserWelfares("u2").size());
    }
}
