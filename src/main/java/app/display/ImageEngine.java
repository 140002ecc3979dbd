package app.display;

/** The engine a display task runs for; the task only keeps a reference to it. */
final class ImageEngine {
}
