package com.sysavan.biggerteaching;

/**
 * An empty type with no fields or methods; nothing here reads its contents.
 */
public class DataBindingTriggerClass {
}
