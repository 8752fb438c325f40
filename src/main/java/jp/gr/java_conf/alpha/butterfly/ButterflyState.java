/*
 * Mutable record for one sprite slot, which the engine reads and updates each frame.
 * iButterflyType 0 marks an empty slot; the position is the sprite's top-left pixel and iDirection
 * is in degrees.
 */
package jp.gr.java_conf.alpha.butterfly;

public class ButterflyState {
    public int	iButterflyType		=0;	// butterfly type
    public int	iState				=0;	// butterfly state
    public int	iPositionX			=0;	// X position
    public int	iPositionY			=0;	// Y position
    public int    iHalfWidth          =0;// half width of butterfly
    public int    iHalfHeight         =0;// half height of butterfly
    public int	iHalfDiagonal		=0;	// half diagonal of butterfly
    public int	iDirection			=0;	// butterfly turn direction
    public int	iAnimation			=0;	// butterfly animation pattern
    public int	iBitmapNumber		=0;	// bitmap number
}
