/*
 * A serializable holder for seven string fields describing one variable.
 */
package com.cytenix.chatoa4government.domain;

import java.io.Serializable;

public class VarEntity implements Serializable {
    public String VAR_TYPE,VAR_NAME,VAR_ISNOTEMPTY,VAR_ISDESCRIPTION,VAR_KEY,VAR_VALUE,VAR_DESCRIPTION;
}
