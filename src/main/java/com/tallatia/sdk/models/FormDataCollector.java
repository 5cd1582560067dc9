package com.tallatia.sdk.models;

/**
 * Handed to TallatiaEventListener's authorize callbacks; it carries no members of its own.
 */
public class FormDataCollector {
}
