/*
 * Declares an empty public final class that holds no state or behaviour.
 */
package com.kr4.ticketsauce.model.saleorder;

public final class TSASaleItem$$ExternalSyntheticApiModelOutline0 {}
