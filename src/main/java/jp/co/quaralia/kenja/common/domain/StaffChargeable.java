/*
 * Exposes the set of staff charged under a given charge division.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.Set;

public interface StaffChargeable {
    
    Set getStaffs(ChargeDiv div);
    
}
