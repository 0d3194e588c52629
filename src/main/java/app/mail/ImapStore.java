/*
 * Empty BaseStore subclass; ImapsProvider names it for the imaps protocol.
 */
package app.mail;

public final class ImapStore extends BaseStore {}
