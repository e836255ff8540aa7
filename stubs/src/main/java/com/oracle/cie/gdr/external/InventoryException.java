// Stand-in for the NextGen inventory's failure.
package com.oracle.cie.gdr.external;

public class InventoryException extends Exception {
    public InventoryException(String message) {
        super(message);
    }
}
