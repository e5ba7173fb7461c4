// Stand-in for the android-spinnerwheel library: told when the user starts and stops scrolling a wheel.
package antistatic.spinnerwheel;

public interface OnWheelScrollListener {
    void onScrollingStarted(AbstractWheel wheel);

    void onScrollingFinished(AbstractWheel wheel);
}
