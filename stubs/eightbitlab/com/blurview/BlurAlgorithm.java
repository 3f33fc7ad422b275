// Stand-in for the BlurView library (eightbitlab.com.blurview): the blur algorithm type the facade takes.
package eightbitlab.com.blurview;

public interface BlurAlgorithm {
}
