/*
 * Read-only lookups on the work-address table. The full list is limited to rows with ENABLE = 1,
 * while lookup by id does not check ENABLE.
 */
package com.jz.jar.oa.repository;

import com.jz.jooq.oa.Tables;
import com.jz.jooq.oa.tables.WorkAddress;

import java.util.List;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Repository;

@Lazy
@Repository
public class OAWorkAddressRepository extends OABaseRepository {
    private static final WorkAddress WD = Tables.WORK_ADDRESS;

    public List<com.jz.jooq.oa.tables.pojos.WorkAddress> getAllWorkAddress() {
        return oaCtx.selectFrom(WD)
                .where(WD.ENABLE.eq(1))
                .fetchInto(com.jz.jooq.oa.tables.pojos.WorkAddress.class);
    }

    /**
     * Returns null when no row has this id, and may return a row whose ENABLE is not 1.
     */
    public com.jz.jooq.oa.tables.pojos.WorkAddress getWorkAddress(String workAddrId) {
        return oaCtx.selectFrom(WD)
                .where(WD.ID.eq(workAddrId))
                .fetchAnyInto(com.jz.jooq.oa.tables.pojos.WorkAddress.class);
    }
}
