/*
 * An empty screen type that takes all of BaseActivity's shared helpers unchanged.
 */
package com.it.taxiseguro;

public class AddCreditCard extends BaseActivity {
}
