/*
 * Stores the welfare rows belonging to one user. A save replaces that user's whole set, and reads
 * return it ordered by IDX from high to low.
 */
package com.jz.jar.oa.repository;

import com.jz.jooq.oa.Tables;
import com.jz.jooq.oa.tables.UserWelfare;
import com.jz.jooq.oa.tables.records.UserWelfareRecord;

import java.util.List;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Repository;

@Lazy
@Repository
public class UserWelfareRepository extends OABaseRepository {
    private static final UserWelfare W = Tables.USER_WELFARE;

    /**
     * Deletes every existing row for fuid before inserting, so the given list becomes the user's
     * complete set. The records' own UID values decide which user they are stored under.
     */
    public void updateUserWelfare(String fuid, List<UserWelfareRecord> welfareRecords) {
        oaCtx.deleteFrom(W).where(W.UID.eq(fuid)).execute();
        oaCtx.batchInsert(welfareRecords).execute();
    }

    public List<com.jz.jooq.oa.tables.pojos.UserWelfare> getUserWelfares(String fuid) {
        // Returns rows in descending IDX order, an empty list when the user has none.
        return oaCtx.selectFrom(W)
                .where(W.UID.eq(fuid))
                .orderBy(W.IDX.desc())
                .fetchInto(com.jz.jooq.oa.tables.pojos.UserWelfare.class);
    }
}
