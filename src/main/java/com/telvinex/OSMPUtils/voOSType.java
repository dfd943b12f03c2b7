package com.telvinex.OSMPUtils;

public class voOSType {
    /**
     * What the on-screen display shows. Native code receives the value through getValue.
     */
    public enum VOOSMP_DISPLAY_TYPE
    {
        VOOSMP_DISPLAY_NONE             ( 0x0000 ),
        VOOSMP_DISPLAY_FPS              ( 0x0001 ),
        VOOSMP_DISPLAY_ALL              ( 0x0002 );

        private int value;
        private VOOSMP_DISPLAY_TYPE(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }
}
