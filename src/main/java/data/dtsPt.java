package data;

public class dtsPt
{
    public float kp;			// KP value from DTS fiber zero
    public float surveyKP;		// Survey-adjusted KP value
    public float value;

    /**
     * value holds a temperature only when the owning file's isTemperature() is true.
     */
    public dtsPt( float kpVal, float Val )
    {
        this.kp = kpVal;
        this.value = Val;
    }
}
