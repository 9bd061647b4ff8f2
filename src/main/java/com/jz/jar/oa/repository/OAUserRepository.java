/*
 * Reads and writes rows of the OA user table through the jOOQ context inherited from the base
 * repository. Lookups return generated User pojos, and fetchAny-based lookups return null when no
 * row matches. Many reads add STATUS = 1, while getUserInfo, mutGetAllUsers, filterUids and
 * filterUidsByConditionsLimit do not. Search and paging share one condition builder,
 * getConditions, so a count and the page it describes apply the same filters. Updates are plain
 * column overwrites keyed by UID, and one of them adds leave-history columns only when a condition
 * holds.
 */
package com.jz.jar.oa.repository;

import com.google.common.collect.Maps;
import com.jz.jooq.oa.Tables;
import com.jz.jooq.oa.tables.User;
import com.jz.jooq.oa.tables.records.UserRecord;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jooq.Condition;
import org.jooq.UpdateSetMoreStep;
import org.jooq.impl.DSL;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Repository;

@Lazy
@Repository
public class OAUserRepository extends OABaseRepository {
    /**
     * Static table reference used for every column and query in this class.
     */
    private static final User U = Tables.USER;

    public void updateUserStatus(String uid, int status) {
        oaCtx.update(U)
                .set(U.STATUS, status)
                .where(U.UID.eq(uid))
                .execute();
    }

    /**
     * Matches only rows with STATUS 1 and returns null when the uid is absent or has another
     * status; getUserInfo is the variant that ignores status.
     */
    public com.jz.jooq.oa.tables.pojos.User getUser(String uid) {
        return oaCtx.selectFrom(U)
                .where(U.UID.eq(uid).and(U.STATUS.eq(1)))
                .fetchAnyInto(com.jz.jooq.oa.tables.pojos.User.class);
    }

    public com.jz.jooq.oa.tables.pojos.User getUserInfo(String uid) {
        return oaCtx.selectFrom(U)
                .where(U.UID.eq(uid))
                .fetchAnyInto(com.jz.jooq.oa.tables.pojos.User.class);
    }

    /**
     * Only users with STATUS 1 are returned, so the list can be shorter than uids; jOOQ renders an
     * empty collection as a false IN, giving an empty list.
     */
    public List<com.jz.jooq.oa.tables.pojos.User> mutGetUsers(Collection<String> uids) {
        return oaCtx.selectFrom(U)
                .where(U.UID.in(uids).and(U.STATUS.eq(1)))
                .fetchInto(com.jz.jooq.oa.tables.pojos.User.class);
    }

    public List<com.jz.jooq.oa.tables.pojos.User> mutGetAllUsers(Collection<String> uids) {
        return oaCtx.selectFrom(U)
                .where(U.UID.in(uids))
                .fetchInto(com.jz.jooq.oa.tables.pojos.User.class);
    }

    /**
     * Selects just UID, CHINESE_NAME and ENGLISH_NAME, so every other property of the returned
     * pojos stays null.
     */
    public List<com.jz.jooq.oa.tables.pojos.User> multiGetSimpleUser(Collection<String> uids) {
        return oaCtx.select(U.UID, U.CHINESE_NAME, U.ENGLISH_NAME)
                .from(U)
                .where(U.UID.in(uids).and(U.STATUS.eq(1)))
                .fetchInto(com.jz.jooq.oa.tables.pojos.User.class);
    }

    /**
     * Counts STATUS 1 users per department in one grouped query. Departments with no such users
     * are absent from the map rather than mapped to 0. For example, two active users in D1 and
     * none in D2 give {"D1": 2}.
     */
    public Map<String, Integer> getStaffNumByDeptIds(Collection<String> deptIds) {
        List<Map<String, Object>> list = oaCtx.select(U.DEPT_ID.as("deptId"), DSL.count().as("cnt"))
                .from(U)
                .where(U.DEPT_ID.in(deptIds).and(U.STATUS.eq(1)))
                .groupBy(U.DEPT_ID)
                .fetchMaps();
        Map<String, Integer> rsMap = Maps.newHashMap();
        for (Map<String, Object> map : list) {
            // The aliases "deptId" and "cnt" set in the select are the keys read back here.
            rsMap.put(MapUtils.getString(map, "deptId"), MapUtils.getIntValue(map, "cnt"));
        }
        return rsMap;
    }

    /**
     * Builds an AND of optional filters starting from TRUE, so a call with every argument null or
     * empty matches all rows. The uid argument is not read.
     */
    private Condition getConditions(String uid, String departmentId, String companyId, String workAddrId,
                                    String keyword, Collection<String> filterWorkAddrIds,
                                    Collection<String> filterCompanyIds, Collection<String> allowUids,
                                    Collection<String> filterDeptIds) {
        Condition condition = DSL.trueCondition();
        // The work-address and company lists apply only when both are non-null, and then together;
        // passing just one of them adds no filter.
        if (filterWorkAddrIds != null && filterCompanyIds != null) {
            condition = condition.and(U.WORK_ADDR_ID.in(filterWorkAddrIds)).and(U.COMPANY_ID.in(filterCompanyIds));
        }
        if (StringUtils.isNotEmpty(departmentId)) {
            condition = condition.and(U.DEPT_ID.eq(departmentId));
        }
        if (StringUtils.isNotEmpty(companyId)) {
            condition = condition.and(U.COMPANY_ID.eq(companyId));
        }
        if (StringUtils.isNotEmpty(workAddrId)) {
            condition = condition.and(U.WORK_ADDR_ID.eq(workAddrId));
        }
        if (filterDeptIds != null) {
            condition = condition.and(U.DEPT_ID.in(filterDeptIds));
        }
        // Matches the keyword as a substring of the Chinese name, English name or phone; % or _
        // inside the keyword keep their LIKE wildcard meaning.
        if (StringUtils.isNotEmpty(keyword)) {
            condition = condition.and(U.CHINESE_NAME.like("%" + keyword + "%")
                    .or(U.ENGLISH_NAME.like("%" + keyword + "%")).or(U.PHONE.like("%" + keyword + "%")));
        }
        if (allowUids != null) {
            condition = condition.and(U.UID.in(allowUids));
        }
        return condition;
    }

    /**
     * Uses the same getConditions arguments as filterUsersByConditionsLimit plus the same status
     * filter, so the count is the total of the rows that method pages through.
     */
    public int cntUsers(String uid, int status, String departmentId, String companyId, String workAddrId,
                        String keyword, Collection<String> filterDeptIds) {
        return oaCtx.fetchCount(U,
                getConditions(uid, departmentId, companyId, workAddrId, keyword, null, null, null, filterDeptIds)
                        .and(U.STATUS.eq(status)));
    }

    public List<com.jz.jooq.oa.tables.pojos.User> filterUsersByConditionsLimit(String uid, int status,
                                                   String departmentId, String companyId,
                                                   String workAddrId, String keyword, Collection<String> filterDeptIds,
                                                   int start, int size) {
        // limit(start, size) skips start rows and returns up to size. For example, start 20 and
        // size 10 yield the 21st to 30th users, ordered by ATTENDANCE_ID, highest first.
        return oaCtx.selectFrom(U)
                .where(U.STATUS.eq(status)
                        .and(getConditions(uid, departmentId, companyId, workAddrId, keyword, null, null, null,
                                filterDeptIds)))
                .orderBy(U.ATTENDANCE_ID.desc()).limit(start, size)
                .fetchInto(com.jz.jooq.oa.tables.pojos.User.class);
    }

    /**
     * Searches names only, without phone, and applies no status filter; an empty or null keyword
     * returns every UID in the table.
     */
    public List<String> filterUids(String keyword) {
        return oaCtx.select(U.UID)
                .from(U)
                .where(StringUtils.isEmpty(keyword) ? DSL.trueCondition()
                        : U.CHINESE_NAME.like("%" + keyword + "%").or(U.ENGLISH_NAME.like("%" + keyword + "%")))
                .fetchInto(String.class);
    }

    /**
     * Inserts the record, or on a duplicate key updates the existing row with the same record
     * values.
     */
    public void createUser(UserRecord record) {
        oaCtx.insertInto(U).set(record).onDuplicateKeyUpdate().set(record).execute();
    }

    /**
     * Overwrites every listed column for the uid, so a null argument stores NULL rather than
     * leaving the column unchanged.
     */
    public void updateUser(String fuid, String chineseName, String englishName, String phone, int status,
                           String cardType, String cardBak, String nationality, String country, String fertility,
                           String residenceType, String residenceAddress, String contactAddress, String landline,
                           String emergencyContact, String emergencyPhone, Integer insurance, Integer childFree,
                           Integer trainAgreement, String joinDate, Integer isDirect, int attendanceId) {
        oaCtx.update(U)
                .set(U.CHINESE_NAME, chineseName)
                .set(U.ENGLISH_NAME, englishName)
                .set(U.PHONE, phone)
                .set(U.STATUS, status)
                .set(U.CARD_TYPE, cardType)
                .set(U.CARD_BAK, cardBak)
                .set(U.NATIONALITY, nationality)
                .set(U.COUNTRY, country)
                .set(U.FERTILITY, fertility)
                .set(U.RESIDENCE_TYPE, residenceType)
                .set(U.RESIDENCE_ADDRESS, residenceAddress)
                .set(U.CONTACT_ADDRESS, contactAddress)
                .set(U.LANDLINE, landline)
                .set(U.EMERGENCY_CONTACT, emergencyContact)
                .set(U.EMERGENCY_PHONE, emergencyPhone)
                .set(U.INSURANCE, insurance)
                .set(U.CHILD_FREE, childFree)
                .set(U.TRAIN_AGREEMENT, trainAgreement)
                .set(U.JOIN_DATE, joinDate)
                .set(U.IS_DIRECT, isDirect)
                .set(U.ATTENDANCE_ID, attendanceId)
                .where(U.UID.eq(fuid)).execute();
    }

    /**
     * Writes all position and contract columns at once; each null argument clears its column.
     */
    public void updateUserPositionInfo(String fuid, String joinChannel, String referrer,
                                       String officialJoinDate, String contractStart, String contractEnd,
                                       String contractType, String contractNature, String deptId,
                                       String positionId, String superiorId, String relations,
                                       String workAddrId, String companyId, String laborUnion, String costCenter) {
        oaCtx.update(U)
                .set(U.JOIN_CHANNEL, joinChannel)
                .set(U.REFERRER, referrer)
                .set(U.OFFICIAL_JOIN_DATE, officialJoinDate)
                .set(U.CONTRACT_START, contractStart)
                .set(U.CONTRACT_END, contractEnd)
                .set(U.CONTRACT_TYPE, contractType)
                .set(U.CONTRACT_NATURE, contractNature)
                .set(U.DEPT_ID, deptId)
                .set(U.POSITION_ID, positionId)
                .set(U.SUPERIOR_ID, superiorId)
                .set(U.RELATIONS, relations)
                .set(U.WORK_ADDR_ID, workAddrId)
                .set(U.COMPANY_ID, companyId)
                .set(U.LABOR_UNION, laborUnion)
                .set(U.COST_CENTER, costCenter)
                .where(U.UID.eq(fuid)).execute();
    }

    public void updateBackgroundSurvey(String fuid, String backgroundSurvey) {
        oaCtx.update(U)
                .set(U.BACKGROUND_SURVEY, backgroundSurvey)
                .where(U.UID.eq(fuid)).execute();
    }

    public void updateUserAccountInfo(String fuid, String bankAccount, String bank, String bankArea,
                                      String fund, String socialSecurityType, String socialSecurityArea,
                                      String tax, Integer annualLeaveDays, String certificate, Integer oldLeaveDays,
                                      String leaveAdjustDate, Integer calAttendance) {
        // The ten base columns are always written. OLD_LEAVE_DAYS and LEAVE_ADJUST_DATE keep their
        // stored values unless the condition below holds.
        UpdateSetMoreStep<UserRecord> moreStep = oaCtx.update(U)
                .set(U.BANK_ACCOUNT, bankAccount)
                .set(U.BANK, bank)
                .set(U.BANK_AREA, bankArea)
                .set(U.FUND, fund)
                .set(U.SOCIAL_SECURITY_TYPE, socialSecurityType)
                .set(U.SOCIAL_SECURITY_AREA, socialSecurityArea)
                .set(U.TAX, tax)
                .set(U.ANNUAL_LEAVE_DAYS, annualLeaveDays)
                .set(U.CERTIFICATE, certificate)
                .set(U.CAL_ATTENDANCE, calAttendance);
        // keep the previous leave days only when an adjustment date is given and the value changed
        if (StringUtils.isNotEmpty(leaveAdjustDate) && !Objects.equals(oldLeaveDays, annualLeaveDays)) {
            // For example, old 5, new 7 and a non-empty date store OLD_LEAVE_DAYS 5 with that
            // date. Old and new both null count as equal under Objects.equals.
            moreStep.set(U.OLD_LEAVE_DAYS, oldLeaveDays).set(U.LEAVE_ADJUST_DATE, leaveAdjustDate);
        }
        moreStep.where(U.UID.eq(fuid)).execute();
    }

    /**
     * Restores STATUS 1 and clears RESIGNATION_DATE along with the new join and contract values;
     * other columns keep their stored values.
     */
    public void backInOffice(String fuid, String joinDate, String officialJoinDate, String contractStart,
                             String contractEnd, String contractType, String contractNature) {
        oaCtx.update(U)
                .set(U.JOIN_DATE, joinDate)
                .set(U.OFFICIAL_JOIN_DATE, officialJoinDate)
                .set(U.CONTRACT_START, contractStart)
                .set(U.CONTRACT_END, contractEnd)
                .set(U.CONTRACT_TYPE, contractType)
                .set(U.CONTRACT_NATURE, contractNature)
                .setNull(U.RESIGNATION_DATE)
                .set(U.STATUS, 1)
                .where(U.UID.eq(fuid)).execute();
    }

    /**
     * Returns the stored ANNUAL_LEAVE_DAYS, or null if the uid is absent or the column is NULL.
     */
    public Integer getOldLeaveDays(String fuid) {
        return oaCtx.select(U.ANNUAL_LEAVE_DAYS).from(U).where(U.UID.eq(fuid)).fetchAnyInto(Integer.class);
    }

    /**
     * Only company and keyword filters apply and status is ignored. Ordering by JOIN_DATE with UID
     * as a tie-breaker gives a fixed row order across pages.
     */
    public List<String> filterUidsByConditionsLimit(String uid, String companyId, String keyword, int start, int size) {
        return oaCtx.select(U.UID)
                .from(U)
                .where(getConditions(uid, null, companyId, null, keyword, null, null, null, null))
                .orderBy(U.JOIN_DATE.asc(), U.UID.desc())
                .limit(start, size)
                .fetchInto(String.class);
    }

    /**
     * For example, ids 3, NULL and 7 give 7.
     */
    public int getMaxAttendanceId() {
        // Null attendance ids count as 0, and so does an empty table, where MAX yields NULL.
        return oaCtx.select(DSL.coalesce(DSL.max(DSL.when(U.ATTENDANCE_ID.isNull(), 0).otherwise(U.ATTENDANCE_ID)), 0))
                .from(U)
                .fetchAnyInto(Integer.class);
    }

    /**
     * Returns the given phones that already exist in the table; a phone held by several users
     * appears once per user.
     */
    public List<String> getExistPhones(Collection<String> phones) {
        return oaCtx.select(U.PHONE)
                .from(U)
                .where(U.PHONE.in(phones))
                .fetchInto(String.class);
    }
}
