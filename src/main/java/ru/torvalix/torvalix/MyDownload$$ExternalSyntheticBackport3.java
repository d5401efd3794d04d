package ru.torvalix.torvalix;

/**
 * This class declares no members, so there is nothing here to call.
 */
public final class MyDownload$$ExternalSyntheticBackport3 {}
