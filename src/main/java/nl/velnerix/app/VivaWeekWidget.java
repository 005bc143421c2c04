package nl.velnerix.app;

/** The weekly variant of the Viva widget. */
public final class VivaWeekWidget extends VivaWidget {
}
