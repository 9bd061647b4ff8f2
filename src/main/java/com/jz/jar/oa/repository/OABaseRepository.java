/*
 * Base for repositories, giving each one an injected jOOQ DSLContext.
 */
package com.jz.jar.oa.repository;

import org.jooq.DSLContext;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class OABaseRepository {
    @Autowired
    protected DSLContext oaCtx;
}
