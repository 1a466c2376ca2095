package io.microshow.rxffmpeg;

/**
 * Stand-in for RxFFmpeg's RxFFmpegInvoke (io.microshow.rxffmpeg), which no registry serves here.
 * Only what the activities call: getInstance().runCommandRxJava(command).subscribe(subscriber).
 * The work goes to Debian's ffmpeg; see RxFFmpegSubscriber.
 */
public class RxFFmpegInvoke {

    private static RxFFmpegInvoke instance;

    public static synchronized RxFFmpegInvoke getInstance() {
        if (instance == null) {
            instance = new RxFFmpegInvoke();
        }
        return instance;
    }

    /**
     * An ffmpeg command line, split into words; the first word is the program. Nothing runs until
     * it is subscribed to.
     */
    public Command runCommandRxJava(String[] command) {
        return new Command(command.clone());
    }

    /**
     * A command waiting for its subscriber.
     */
    public static class Command {

        private final String[] command;

        Command(String[] command) {
            this.command = command;
        }

        /**
         * Runs the command off the main thread; the subscriber hears of it on the main thread.
         */
        public void subscribe(RxFFmpegSubscriber subscriber) {
            subscriber.run(command);
        }
    }
}
