/*
 * Finds events in a trace held in the TDIServiceData singleton and writes them back to that
 * singleton. getEventData loads the three thresholds and the raw samples into the static buffer,
 * then calls setDistanceSample, searchNoiseLevel and analysisEvent in that order, because the
 * analysis reads Factor_Freq, Distance_Sample and Noise_Level set by the first two. analysisEvent
 * first skips the launch pulse. It then runs a state machine over the rest of the trace that opens
 * and closes reflective ('R') and non-reflective ('N') events, using the Condition_ helpers as
 * slope tests. All results live in static fields, so each run replaces the previous run's events.
 */
package com.belmevio.iom700ns.util;

import com.belmevio.iom700ns.service.TDIServiceData;

public class EventUtil 
{
	//상수 정의	
	private static final int SIZE_BUFF  	= 12800;
	private static final long SPEED_LIGHT  	= 299792458;		// Speed of the light : 299,792,458 meters/ second
	
	private static final int THRSHD_SLOPE_OK 			= 15;
	/**
	 * Also the length of every Event_ array, so at most 20 entries are kept, including the start
	 * event in slot 0. Once Num_Event reaches 19, later detections overwrite slot 19.
	 */
	private static final int THRSHD_SLOPE_EVENT 		= 20;	
 	private static final int THRSHD_SLOPE_START_FALL 	= 100;
	
	// 반사, 비반사 트레쉬홀드 값	
    static private int SLOPE_REFLECT_H 	= 400;	
    static private int SLOPE_REFLECT_M 	= 200; 
    static private int SLOPE_REFLECT_L 	= 100; 
    /**
     * State 0 treats a fall of more than 20 over 2*Factor_Freq samples as a possible
     * non-reflective event.
     */
    static private int SLOPE_NON_REFLECT= 10; 
    
    /**
     * Flatness limit: a fall smaller than 7 per Factor_Freq window counts as a settled slope, e.g.
     * under 28 over 4*Factor_Freq samples.
     */
    static private int SLOPE_OK = 7; 
    /**
     * The launch pulse counts as falling once it drops more than 100 over 2*Factor_Freq samples.
     */
    static private int SLOPE_START_FALL = 50; 
    
    /**
     * getEventData replaces these three thresholds with the TDIServiceData values times 1000
     * before each analysis, so values given to their setters are not the ones the analysis uses.
     */
    static private int Thrshd_Reflect;
    static private int Thrshd_Non_Reflect;
    static private int Thrshd_End;
	/**
	 * Selects the loss coefficient applied to each event. Values other than 1310, 1490, 1550, 1625
	 * or 1650 leave event losses uncorrected.
	 */
	static private int Wave_Length;
    
	static public void setPulseWidth(int width)
	{
		Pulse_Width = width;
	}
	
	/**
	 * Only 4, 12, 25, 50, 100 and 200 change the sampling settings in setDistanceSample. The value
	 * is also an int divisor for the launch-pulse search length, so zero makes analysisEvent throw
	 * ArithmeticException.
	 */
	static public void setDistanceMeasure(int measure)
	{
		Distance_Measure = measure;
	}

	/**
	 * Scaled by 1000000, e.g. 1500000 for an index of 1.5, because setDistanceSample divides it by
	 * 1000000.
	 */
	static public void setRefractiveIndex(long measure)
	{
		Refractive_Index = measure;
	}
	
	static public void setThrshdReflect(int measure)
	{
		Thrshd_Reflect = measure;
	}
	
	static public void setThrshdNonReflect(int measure)
	{
		Thrshd_Non_Reflect = measure;
	}
	
	static public void setThrshdEnd(int measure)
	{
		Thrshd_End = measure;
	}
	
	static public void setWaveLength(int wave_length)
	{
		Wave_Length = wave_length;
	}
	
	// 파장별 손실 계수
	private static final float LOSS_1310	= (float)0.35; 
	private static final float LOSS_1490	= (float)0.22; 
	private static final float LOSS_1550	= (float)0.2; 
	private static final float LOSS_1625	= (float)0.22;
	private static final float LOSS_1650	= (float)0.23;
		
	// 변수 정의
	static private int Pulse_Width 			= 1000;
	static private int Distance_Measure = 100;
	static private long Refractive_Index;
	static private int Num_Buff 			= SIZE_BUFF;
	/**
	 * Sampling rate as a multiple of 6250000 Hz, used as the look-ahead step in slope tests. It
	 * stays 0 until setDistanceSample sees a listed measure, and Condition_Reflect divides by it.
	 */
	static private int Factor_Freq;	
	static private int Noise_Level 			= 0;
	static private long Freq_Sampling;								// 6250000 ~ 300000000Hz
	/**
	 * Metres per sample times 1000000.
	 */
	static private long Distance_Sample 	= 0;
															// Event Data	
	static private int Num_Event 			= 0;			// 검출된 마지막 Event의 인덱스	
	/**
	 * Parallel arrays indexed by event number. While an event is open, its Event_Loss holds the
	 * trace level at its start; closing the event replaces that with the drop.
	 */
	static private long [] Event_Distance 	= new long [THRSHD_SLOPE_EVENT];
	static private int [] Event_Start 		= new int [THRSHD_SLOPE_EVENT];
	static private int [] Event_End 		= new int [THRSHD_SLOPE_EVENT];
	static private int [] Event_Loss 		= new int [THRSHD_SLOPE_EVENT];
	static private char [] Event_Type 		= new char[THRSHD_SLOPE_EVENT];
	
	private static long Distance_Total 		= 0;
	private static int Loss_Total;
	private static int Loss_Unit_Length;
	private static int [] Buff = new int [SIZE_BUFF];
	
	public static long getDistanceTotal()
	{
		return Distance_Total;
	}
	
	public static int getLossTotal()
	{
		return Loss_Total;
	}
	
	/**
	 * Buff is zeroed first, so a trace shorter than the previous one leaves no stale samples
	 * behind. A rawList longer than 12800 makes the copy throw ArrayIndexOutOfBoundsException.
	 */
	public static void getEventData()
	{
		Thrshd_Reflect = (int)(TDIServiceData.getInstance().mRefThreshold * 1000); 
		Thrshd_Non_Reflect = (int)(TDIServiceData.getInstance().mNoRefThreshold * 1000); 
		Thrshd_End = (int)(TDIServiceData.getInstance().mEndRefThreshold * 1000); 	 				
		
		for (int i = 0 ; i < Buff.length ; i++)				Buff[i] = 0;
			
    	int size = TDIServiceData.getInstance().rawList.size();
		for (int i = 0 ; i < size; i++) 
		{	    		
    		Buff[i] = TDIServiceData.getInstance().rawList.get(i);
		}
		
		// Distance_Measure에 따라 전역변수 Freq_Sampling, Distance_Sample, Factor_Freq 셋팅
		setDistanceSample(Distance_Measure);
		// Noise is taken from the last 500 buffer slots. For a trace of at most 12300 samples
		// those slots are zero padding, so the noise level is 0.
		Noise_Level = searchNoiseLevel(Num_Buff);
		analysisEvent(Num_Buff);
	}
	
	/**
	 * Maps the range setting to a sampling rate and to Factor_Freq = Freq_Sampling / 6250000; any
	 * other value keeps the previous pair. Example: measure 100 gives 12500000 Hz and factor 2.
	 * With Refractive_Index 1500000, the distance per sample is 299792458 / (12500000 * 1.5 * 2) ≈
	 * 7.9945 m, stored as about 7994465.
	 */
	public static void setDistanceSample(int distance_measure)
    {
		if (distance_measure == 4 ) 		{ Freq_Sampling = 300000000; Factor_Freq = 48;}
		else if (distance_measure == 12 ) 	{ Freq_Sampling = 100000000; Factor_Freq = 16;}
		else if (distance_measure == 25 ) 	{ Freq_Sampling = 50000000;	Factor_Freq = 8;}
		else if (distance_measure == 50 ) 	{ Freq_Sampling = 25000000;	Factor_Freq = 4;}
		else if (distance_measure == 100) 	{ Freq_Sampling = 12500000;	Factor_Freq = 2;}
		else if (distance_measure == 200) 	{ Freq_Sampling = 6250000;   Factor_Freq = 1;}
		// 샘플 하나당 거리 (x 1000000)
		Distance_Sample = (long)(((SPEED_LIGHT/((float)Freq_Sampling *(Refractive_Index/1000000.f)* 2) )) * (float)1000000);
    }
	
    // -----------------------------------------------------------------
    // 함수명   : searchNoiseLevel()
    // 설명     : Noise level 탐색
    // -----------------------------------------------------------------
    private static int searchNoiseLevel(int num_buff)
    {
    	int [] max = new int [5];
    	
        for (int i = num_buff-500; i < num_buff; i++)
        {
        	if (Buff[i] > max[0] )
        	{
        		if( max[0]< Buff[i] && Buff[i] <= max[1] )  max[0] = Buff[i];
				else if( max[1]< Buff[i] && Buff[i] <= max[2] )  {max[0] = max[1]; max[1] = Buff[i];}
				else if( max[2]< Buff[i] && Buff[i] <= max[3] )  {max[0] = max[1]; max[1] = max[2]; max[2] = Buff[i];}
				else if( max[3]< Buff[i] && Buff[i] <= max[4] )  {max[0] = max[1]; max[1] = max[2]; max[2] = max[3]; max[3] = Buff[i];}
				else if( max[4]< Buff[i] ) {max[0] = max[1]; max[1] = max[2]; max[2] = max[3]; max[3] = max[4]; max[4] = Buff[i];}
        	}
        }
        
        return max[0];
    }
    
    // -----------------------------------------------------------------
    // 함수명   : analysisEvent()
    // 설명     : 그래프에서 파라미터를 통해 이벤트 분석
    // -----------------------------------------------------------------
    private static void analysisEvent(int num_buff)
    {
        int state = 0;				// 상태변수
        int start_pulse_fall = 0;	// Pulse 하강부 START부터  REFLECT/NON_REFLECT 종착 탐색.
        int freq_half_pulse_width = 0;
        int threshold_Reflect = 0;
        int threshold_Nonref = 0;
        int peak_value = 0;
        // The noise-floor stop test is ignored for the first 20 indices.
        int start_point = 20;
   
        // 초기화
        Num_Event = 0;
        for (int i = 0; i < THRSHD_SLOPE_EVENT; i++) 	Event_Distance[i] = 0;		// 거리
        for (int i = 0; i < THRSHD_SLOPE_EVENT; i++)	Event_Start[i] = 0;			// 시작위치 그래프 인덱스
        for (int i = 0; i < THRSHD_SLOPE_EVENT; i++)	Event_End[i] = 0;			// 종료위치 그래프 인덱스
        for (int i = 0; i < THRSHD_SLOPE_EVENT; i++) 	Event_Loss[i] = 0;			// 이벤트 로스량
        for (int i = 0; i < THRSHD_SLOPE_EVENT; i++)	Event_Type[i] = 0;			// 이벤트 종류: R(반사, reflect),N(비반사,nonreflect) 

        Event_Start[Num_Event] = 0;
        Event_End[Num_Event] = 0;		
        Event_Loss[Num_Event] = 0;
        Event_Type[Num_Event] = 'S';
        
        // 펄스폭에 의한 탐색범위
        if( Pulse_Width == 20000)
           freq_half_pulse_width = (50000 / Distance_Measure );
        else if( Pulse_Width == 10000)                    
           freq_half_pulse_width = (25000 / Distance_Measure );
        else if( Pulse_Width == 3000 || Pulse_Width == 1000)    freq_half_pulse_width = (8000 / Distance_Measure);
        else if( Pulse_Width == 300 || Pulse_Width == 100)      freq_half_pulse_width = (800 / Distance_Measure );
        else if( Pulse_Width == 30 || Pulse_Width == 10 || Pulse_Width == 3)  freq_half_pulse_width = (400 / Distance_Measure );  
        else      freq_half_pulse_width = (400 / Distance_Measure );  
        
        // 음의 펄스폭 시작점 탐색. ------------------------------------------------
        int i = 0;
        // Setting i to num_buff, or to num_buff-1 before the loop's i++, ends this loop with
        // freq_half_pulse_width at the end of the launch pulse. The near-noise branches set it to
        // num_buff-1, which leaves the event loop nothing to scan, so only the start event
        // remains. If no branch fires, the table value stays.
        for (i = 0; i < num_buff-200;   i++)
        { 
            // 펄스폭 범위내에서 삼각펄스 하강부 검색. -------------------------
            //    삼각파: 기울기-파형후레니 지그재그함. 
            if (start_pulse_fall == 0) {	
            	if( Pulse_Width < 100 ) 
            	{ 
            		// Pulses under 100 only need a drop above 1000 across two samples.
            		if (Buff[i] > Buff[i+2] && Buff[i] - Buff[i+2] > 1000) 
            			start_pulse_fall = 1;
            	}
            	else  
            	{
	                if ( Buff[i] > Buff[i+2] && Buff[i+2] > Buff[i+4] 
	                   && Buff[i] > Buff[(Factor_Freq*2)+i] 
	                   &&  (Buff[i] - Buff[(Factor_Freq*2)+i]) > (SLOPE_START_FALL*2) 
	                   )	start_pulse_fall = 1;
            	}
                if (i >= freq_half_pulse_width) 	start_pulse_fall = 1;
            }
            else {	   
                 // Once the pulse is falling, any of three shapes ends the search: a rise above
                 // noise, a flattened slope, or a continuing fall near noise. Wider pulses use
                 // longer look-aheads and larger noise margins.
                 if( Pulse_Width < 100 )
                 {
                   if( Buff[i] < Buff[i+1] && Buff[i] > Noise_Level)  
                   { 
                     freq_half_pulse_width = i; 
                     i = num_buff; 
                   }        // 상승중에 잡음 Level임계치 넘는 경우.
                   else if( Buff[i] > Buff[i+2] && Buff[i] < Noise_Level+2000)     
                   { 
                     freq_half_pulse_width = num_buff-1; 
                     i = num_buff-1; 
                   }      // 잡음 Level 근처에서 계속 하락할 경우.
                 }
                 else if( Pulse_Width < 1000 )
                 {
                   if( Buff[i] < Buff[i+1] && Buff[i+1] < Buff[i+2] && Buff[i] <   Buff[Factor_Freq+i] && (Buff[Factor_Freq+i] - Buff[i]) > 1000 )                      
                   { 
                     freq_half_pulse_width = i; 
                     i = num_buff; 
                   }
                   else if( Buff[i] > Buff[i+2] &&  Buff[i] > Buff[(Factor_Freq*4)+i] && 
                       (Buff[i] - Buff[(Factor_Freq*4)+i]) < (SLOPE_OK*4)  )     
                   { 
                     freq_half_pulse_width = i; 
                     i = num_buff; 
                   }
                   else if( Buff[i] > Buff[i+2] && Buff[i] < Noise_Level+10000)     
                   { 
                     freq_half_pulse_width = num_buff-1; 
                     i = num_buff-1; 
                   }
                 }
                 else
                 {            	
	                 if (Buff[i] < Buff[i+1] && 
	                       Buff[i+1] < Buff[i+2] && 
	                            Buff[i] < Buff[Factor_Freq+i] && 
	                                 (Buff[Factor_Freq+i] - Buff[i]) > 100)
	                 { 
	                     freq_half_pulse_width = i; 
	                     i = num_buff; 
	                 }
	                 else if(Buff[i] > Buff[i+2] && 
	                       Buff[i+2] > Buff[i+4] && 
	                            Buff[i+4] > Buff[i+6] && 
	                                 Buff[i] > Buff[(Factor_Freq*4)+i] && 
	                                      (Buff[i] - Buff[(Factor_Freq*4)+i]) < (SLOPE_OK*4) )
	                 { 
	                     freq_half_pulse_width = i; 
	                     i = num_buff; 
	                 }
	                 else if (Buff[i] > Buff[i+2] && 
	                            Buff[i] < Noise_Level+15000)
	                 { 
	                     freq_half_pulse_width = num_buff-1; 
	                     i = num_buff-1; 
	                 }
                 }                 
            }
        }          
        // -----------------------------------------------------------------------------------------
            
        Event_End[Num_Event] = freq_half_pulse_width;        
        for (i = freq_half_pulse_width; i < num_buff-200; i++)  
        {
            // Reaching the noise floor closes any open event two samples on and stops the scan.
            if ( i > start_point && Buff[i] <= Noise_Level)
            {
                if (state != 0)
                {
                    Event_End[Num_Event] = i+2;
                    // Loss is the start level minus the level two samples on, floored at 0.
                    if (Buff[i+2] < Event_Loss[Num_Event]) 	Event_Loss[Num_Event] = Event_Loss[Num_Event] - Buff[i+2];
                    else 									Event_Loss[Num_Event] = 0;
                }
                if ((state == 3)||(state == 4)) 
                { 
                   // A non-reflective event whose drop is under threshold_Nonref is discarded.
                   if (Event_Loss[Num_Event] < threshold_Nonref) { Num_Event--; state = 0; }     // 비반사 line 파라미터.
                }
                i = num_buff;
            }
            else if (state == 0)			// 기울기 Slope level 설정.
            {
            	// 삼각형펄스 상승부에서는 기울기 선형임.
                if (Buff[i] < Buff[i+1] && (Buff[i+1] - Buff[i]) > 10 )
                {
                    if( Condition_Reflect( i, Pulse_Width, Factor_Freq, Thrshd_Reflect ) == 1) 
                    {
                        if (Num_Event < (THRSHD_SLOPE_EVENT-1)) 	Num_Event++;		// 20 개의 배열. Reflect event
                        
                        Event_Start[Num_Event] = i;
                        Event_Loss[Num_Event] = Buff[i];
                        Event_Type[Num_Event] = 'R';
                        state = 1;
                    }
                }
                else if (Buff[i] > (Noise_Level + (300*10) ) && Buff[i] > Buff[(Factor_Freq*2)+i] && 
                  (Buff[i] - Buff[(Factor_Freq*2)+i]) > (SLOPE_NON_REFLECT*2) )
                {
                    if( Condition_Non_Reflect( i, Pulse_Width, Thrshd_Non_Reflect ) == 1) 
                    {
                        if (Num_Event < (THRSHD_SLOPE_EVENT-1)) Num_Event++;
                        
                        Event_Start[Num_Event] = i;
                        Event_Loss[Num_Event] = Buff[i];
                        Event_Type[Num_Event] = 'N';
                        state = 4;
                    }
                }
                
	            // Within 5000 of noise both thresholds are raised by 3000. This runs after the
	            // checks above in the same pass, so an event uses the thresholds computed at its
	            // opening sample, and they stay fixed while the event is open.
	            if( Buff[i] < (Noise_Level+500*10) ) 
	            {
	            	threshold_Reflect = Thrshd_Reflect + 300*10; 
	            	threshold_Nonref  = Thrshd_Non_Reflect + 300*10; 
	            }
	            else                   
	            {
	            	threshold_Reflect = Thrshd_Reflect; 
	            	threshold_Nonref  = Thrshd_Non_Reflect; 
	            }          
            }
            else if (state == 1)			// Reflect peak detection
            {
                // The first falling step marks the peak of the reflection.
                if (Buff[i] > Buff[i+1]) 
                {
                    if ((Buff[i] - Event_Loss[Num_Event]) > threshold_Reflect )
                    {      
                        peak_value = Buff[i];
                        state = 2;      	
                    }
                    else if (Event_Loss[Num_Event] > (Noise_Level + (500*10)) ) 		// 반사임계 이하, 잡음level 이상.
                    {

                        // The peak is too small, but the start is well above noise, so the event
                        // is reclassified as non-reflective.
                        Event_Type[Num_Event] = 'N';
                        state = 3;
                    } 
                    else 								// 반사임계 이하, 잡음level 이하. 
                    {                				
                    	// Peak too small and start near noise: the event is cancelled and this
                    	// sample is re-examined in state 0.
                    	Num_Event--; i--; 
                    	state = 0; 
                    }
                }
            }
            else if (state == 2)			// Reflect valley detection
            {
                // Short pulses close once the trace is 1000 below the peak; other pulses close
                // once it is below the start level, provided the slope has settled or a new
                // reflection begins.
                if ((Pulse_Width < 100 && Buff[i] < peak_value-1000) || (Pulse_Width >= 100 && Buff[i] < Event_Loss[Num_Event]))
                {
                    if ( Condition_Slope_OK(i, Pulse_Width, Factor_Freq) == 1 || Condition_Reflect( i, Pulse_Width, Factor_Freq, Thrshd_Reflect )  == 1) 
                    {
	                    Event_End[Num_Event] = i;
	                    if (Buff[i] < Event_Loss[Num_Event]) Event_Loss[Num_Event] = Event_Loss[Num_Event] - Buff[i];
	                    else                                            Event_Loss[Num_Event] = 0;
	            			                    
	                    i--;
	                    state = 0;
	                    // A drop above Thrshd_End marks the fibre end. The loss field is set back
	                    // to the start level and the scan stops.
	                    if(Event_Loss[Num_Event]> Thrshd_End) 
	                    {
	                        Event_Loss[Num_Event] = Buff[Event_Start[Num_Event]];
	                        i = num_buff; 
	                    }            		
	            	}
                }
            }
            else if (state == 3)		// Non-reflection peak detection
            {
                // Falling below the start level moves on to valley search; a sharp rise of more
                // than 1000 instead cancels the event.
                if (Buff[i] < Event_Loss[Num_Event]) 			state = 4;
                else                                            // disturbance
	                if (Buff[i] < Buff[i+2] && (Buff[i+2] - Buff[i]) > 1000 )
	                {
                    	Num_Event--; i--;
                    	state = 0;
                	}
            }
            else if (state == 4)		// Non-reflection valley detection.
            {
            	if (Buff[i] < Event_Loss[Num_Event])
            	{
                	if(Condition_Slope_OK(i, Pulse_Width, Factor_Freq)==1 || Condition_Reflect( i, Pulse_Width, Factor_Freq, Thrshd_Reflect )==1) 
                	{
	                    Event_End[Num_Event] = i;
	                    // No floor at 0 is needed here, since this branch only runs when the
	                    // sample is below the start level.
	                    Event_Loss[Num_Event] = Event_Loss[Num_Event] - Buff[i];
		            		
	                    if( Event_Loss[Num_Event] > threshold_Nonref )    
	                    { 
	                    	i--; 
	                    	state = 0;
	                    	//  종료이벤트. 
	                    	if( Event_Loss[Num_Event] > Thrshd_End )
	                    	{ 
	                    		// For the end event the loss field carries the start level, not a
	                    		// drop.
	                    		Event_Loss[Num_Event] = Buff[Event_Start[Num_Event]]; 
	                    		i = num_buff; 
	                        }
	                    }
	                    // 1. Slope is full, but loss not satisfy Thrshd_Non_Reflect(up-side).
	                    else { Num_Event--;	i--; state = 0; }
	            	}
            	}
            	else 
            	{			
            		// Any sample not below the start level cancels the open non-reflective event.
            		Num_Event--; i--; state = 0; 
            	}
            }
        }    
        // Event 0 keeps distance 0. Example: start index 500 at 7994465 gives 500 * 7.994465 ≈
        // 3997 m.
        for (int j = 0; j <= Num_Event; j++)
        {
            if (j > 0)
            {
                Event_Distance[j] = (long)(Event_Start[j] * ( (Distance_Sample / 1000000f) ));        
                
                // The fibre loss over the event's own span is subtracted. Example at 1310: a span
                // of 10 samples is 79.94 m, and 79.94 * 0.35 = 27.98, so 27 is subtracted.
                if (Event_Loss[j] != 0) 
                {
                	// 이벤트 구간 길이만큼의 광섬유 손실 제외
                	if	   (Wave_Length == 1310)   Event_Loss[j] = Event_Loss[j] - (int)((Event_End[j] - Event_Start[j]) * ((Distance_Sample / 1000000f) ) * LOSS_1310);
                	else if(Wave_Length == 1550)   Event_Loss[j] = Event_Loss[j] - (int)((Event_End[j] - Event_Start[j]) * ((Distance_Sample / 1000000f) ) * LOSS_1550);
                	else if(Wave_Length == 1625) Event_Loss[j] = Event_Loss[j] - (int)((Event_End[j] - Event_Start[j]) * ((Distance_Sample / 1000000f) ) * LOSS_1625);
                	else if(Wave_Length == 1650) Event_Loss[j] = Event_Loss[j] - (int)((Event_End[j] - Event_Start[j]) * ((Distance_Sample / 1000000f) ) * LOSS_1650);
                	else if(Wave_Length == 1490) Event_Loss[j] = Event_Loss[j] - (int)((Event_End[j] - Event_Start[j]) * ((Distance_Sample / 1000000f) ) * LOSS_1490);
                }       
            }
        }     
        
        Distance_Total = Event_Distance[Num_Event];  	// 마지막 event 거리를 총 길이로.
        // Loss_Total is the level at the end of the launch pulse minus the level at the last
        // event's start, or 0 if that is not a drop.
        if (Event_End[0] < Num_Buff)  
        {
            if( Buff[Event_End[0]] > Buff[Event_Start[Num_Event]]) Loss_Total = Buff[Event_End[0]] - Buff[Event_Start[Num_Event]];   
            else            Loss_Total = 0;
        }
        else  Loss_Total = 0;
		// With a zero distance the float division yields infinity or NaN, which the int cast turns
		// into Integer.MAX_VALUE or 0.
		Loss_Unit_Length = (int)(((float)Loss_Total * 1000)/ (float)Distance_Total);
    	// Each event is appended as five ints: distance, start, end, loss and the type's char
    	// code, e.g. 'R' is 82.
    	TDIServiceData.getInstance().eventList.clear();
        for (int j = 0; j <= Num_Event; j++)
        {
        	TDIServiceData.getInstance().eventList.add((int)Event_Distance[j]);
        	TDIServiceData.getInstance().eventList.add(Event_Start[j]);
        	TDIServiceData.getInstance().eventList.add(Event_End[j]);
        	TDIServiceData.getInstance().eventList.add(Event_Loss[j]);
        	TDIServiceData.getInstance().eventList.add((int)Event_Type[j]);
        }
    }
    
    // -----------------------------------------------------------------
    // 함수명   : Condition_Reflect()
    // 설명     : 반사 이벤트 상승 조건 검사
    // -----------------------------------------------------------------
    private static int Condition_Reflect(int i, int pulse_width, int Factor_Freq, int threshold_Reflect )
    {
        int ret = 0;
        
        if (pulse_width < 100) {
            if( (Buff[i] < Buff[i+1] && Buff[i+1] < Buff[i+2] && (Buff[i+1] - Buff[i] ) > 100 && (Buff[i+2] - Buff[i]) > 200) 
                        || (Buff[i] < Buff[i+1] && (Buff[i+1] - Buff[i]) > threshold_Reflect )  )   {         
                     ret = 1;
            }   
       }
      else if (pulse_width < 1000) {
            if( (Buff[i] < Buff[i+1] && (Buff[i+1] - Buff[i]) > SLOPE_REFLECT_H/Factor_Freq && 
                            Buff[i+1] < Buff[i+2] &&  (Buff[i+2] - Buff[i+1])> SLOPE_REFLECT_H/Factor_Freq && 
                            Buff[i] < Buff[i+Factor_Freq] &&  (Buff[i+Factor_Freq] - Buff[i]) > SLOPE_REFLECT_H)   )     {           
                     ret = 1;
            }   
        }     
       else if (pulse_width < 10000) {
            if( (Buff[i] < Buff[i+1] && (Buff[i+1] - Buff[i]) > SLOPE_REFLECT_M/Factor_Freq && 
                            Buff[i+1] < Buff[i+2] &&  (Buff[i+2] - Buff[i+1])> SLOPE_REFLECT_M/Factor_Freq &&
                            Buff[i+2] < Buff[i+3] &&  (Buff[i+3] - Buff[i+2])> SLOPE_REFLECT_M/Factor_Freq &&
                            Buff[i] < Buff[Factor_Freq*2 +i] &&  (Buff[Factor_Freq*2 +i] - Buff[i]) > SLOPE_REFLECT_M*2)   ) { 
                     ret = 1;
            }   
       }          
      else  {
            if( ((Buff[i] < Buff[i+1] )&& (Buff[i+1] < Buff[i+2])&&(Buff[i+2] < Buff[i+3])
                                        &&(Buff[i+3] < Buff[i+4])&&(Buff[i+4] < Buff[i+5]) 
                                 ) )             
                     ret = 1;        
       }
        
        return  ret;
    }
    
    // -----------------------------------------------------------------
    // 함수명   : Condition_Non_Reflect()
    // 설명     : 비반사 이벤트 하강 조건 검사
    // -----------------------------------------------------------------
    private static int Condition_Non_Reflect(int i, int pulse_width, int threshold_Nonref )
    {
        int ret = 0;
        
        if (pulse_width < 1000) {
            if( ((Buff[i] > Buff[i+1] )&& (Buff[i+1] > Buff[i+2])&&(Buff[i+2] > Buff[i+3])
                                 )|| (Buff[i] > Buff[i+1] && ((Buff[i] - Buff[i+1]) > threshold_Nonref)  )  )      
                     ret = 1;        
       }
      else  {
            if( ((Buff[i] > Buff[i+1] )&& (Buff[i+1] > Buff[i+2])&&(Buff[i+2] > Buff[i+3])
                                        &&(Buff[i+3] > Buff[i+4])&&(Buff[i+4] > Buff[i+5])          
                                        &&(Buff[i+5] > Buff[i+6])&&(Buff[i+6] > Buff[i+7])
                                        &&(Buff[i+7] > Buff[i+8])&&(Buff[i+8] > Buff[i+9]) 
                                 ) )             
                     ret = 1;        
       }
        
        return  ret;       
    }
    
    // -----------------------------------------------------------------
    // 함수명   : Condition_Slope_OK()
    // 설명     : 기울기 안정 조건 검사
    // -----------------------------------------------------------------
    private static int Condition_Slope_OK(int i, int pulse_width, int Factor_Freq )
    {
        int ret = 0;
        
        if( pulse_width < 100 ) {
            if ( (Buff[i] < Buff[i+1]) )         
                     ret = 1;        
        }
        else  {            
                 if( Buff[i] > Buff[(Factor_Freq*4)+i] && 
                       (Buff[i] - Buff[(Factor_Freq*4)+i])< (SLOPE_OK*4) &&
                            Buff[i] > Buff[(Factor_Freq*8)+i] && 
                                 (Buff[i] - Buff[(Factor_Freq*8)+i]) < (SLOPE_OK*8)        )
                     ret = 1;        
        }
        
        return  ret;
    }
}
