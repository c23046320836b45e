package unnamed;

import java.util.Date;
import java.util.Random;

import nc.NewsCopier;

// Tracks the evaluation period. The dates are kept in a cache record
// behind 256 random padding fields.
public final class TrialChecker {
    /**
     * Base name of the trial record; buildStoreName uses it alone or after the default path.
     */
    public static final char[] CACHE_FILE_NAME = { 'c', 'a', 'c', 'h', 'e', '.', 'd', 'a', 't' };

    //class constructor
    public TrialChecker() {
        // Store name must be set here, before checkTrial reads or writes the record.
        initState();
    }

    // returns -1 on error, 1 on the first activation within the trial period,
    // 2 when the trial period is over and 3 otherwise.
    //daysUsed - receives the 'days used' counter
    public final int checkTrial(IntHolder daysUsed) 
    {
        // Worked example: a first run 36 hours ago gives elapsed 129600000 ms and days 129600000 /
        // 86400000 + 1 = 2.
        long firstRunTime = 0, maxTime  = 0, gracePeriod = 0;
        int  activations = 0;
        int days = 0;

        //  return immediately for the full version
        if (NewsCopier.getMode() == 1) {
            // Full mode never touches the record, so daysUsed is left unchanged.
            return 3;
        }

        // holders for the stored values
        LongHolder firstHolder  = new LongHolder();
        LongHolder maxHolder    = new LongHolder();
        IntHolder activHolder   = new IntHolder();

        // get the saved cache info
        if (readStoredValues(firstHolder, maxHolder, activHolder) == false) {
            // if the cache is corrupt/not there (re)initialize the cache
            if (!stampFirstRun()) {
                // The record could be neither read nor created, so no trial state can be reported.
                return -1;
            }

            // now get the saved cache info (again)
            if (readStoredValues(firstHolder, maxHolder, activHolder) == false) {
                // A record that was just written but cannot be read back is also treated as an
                // error.
                return -1;
            }
        }

        // Order in the record is first run, last run, then activation count, and it matches
        // writeStoredValues.
        firstRunTime = firstHolder.value;
        maxTime = maxHolder.value;
        activations = activHolder.value;
        // 15 days in milliseconds
        gracePeriod = 1296000000L; 

        // get the current time
        Date currentDate = new Date();

        // anti-tamper: if the clock is earlier than the last recorded run,
        // the last recorded run time is used instead.
        if (currentDate.getTime() < maxTime) currentDate = new Date(maxTime);

        // determine the license status and update the activation count
        int level;
        long elapsed;
        // Elapsed is taken from the clamped time, so it never shrinks below the value from the
        // last run.
        if ((elapsed = currentDate.getTime() - firstRunTime) < gracePeriod) {
            // Only the very first run inside the grace period returns 1; later runs return 3.
            if (activations == 0) {
                activations++;
                level = 1;
            }
            else {
                // user is re-activating in grace period, we don't re-update 
                // the activation count.
                level = 3;
            }
        }
        else {
            // The count moves 1 to 2 only once, so a value of 2 marks that the expiry has already
            // been seen.
            if (activations == 1) {
                // first activation after the trial period ended.
                activations++;
            }
            level = 2;
        }

        //calculate days elapsed since the first run.
        days = (int)(elapsed / 86400000)+1;
        // Filled in for every level, so the caller gets a day count even when level is 2.
        daysUsed.value = days;

        //writes the cache out. ignores write return values on purpose.
        writeStoredValues(firstRunTime, currentDate.getTime(), activations);

        // The record is rewritten on each call, so maxTime moves forward with every run.
        return level;
    }

    private void initState() 
    {
        // no cache store in the full version
        if (NewsCopier.getMode() == 1) {
            // In full mode storeName stays empty; checkTrial returns before it is used.
            useAltCipher = false;
            storeName = "";
            return;
        }

        useAltCipher = false;
        storeName = buildStoreName();
    }
    
    /**
     * Writes the first-run and last-run time together, with the activation count at 0.
     */
    private boolean stampFirstRun() 
    {
        // now
        Date currentDate = new Date();

        // use the current time as the "first" time
        return writeStoredValues(currentDate.getTime(), currentDate.getTime(), 0);
    }
    
    /**
     * Returns false when the record is missing, shorter than 256 bytes or cannot be loaded, and
     * then the out values are 0.
     */
    private boolean readStoredValues(LongHolder first, LongHolder lastRun, IntHolder activations)
    {
        long    firstRun    = 0;
        long    lastRunTime = 0;
        int     actCount    = 0;

        boolean gotIt = false;
        boolean invalid = true;

        // Runs once; the min/max merge below only matters if more sources are read.
        for (int logoFloppyIndex = 0; logoFloppyIndex < 1; logoFloppyIndex++)
        {
            try {
                StringHolder cacheByteString = new StringHolder();
                IntHolder offsetHolder = new IntHolder();
                boolean gotCache = false;

                if (!useAltCipher) {
                    gotCache = RecordStoreHelper.loadText(storeName, cacheByteString);
                }
                else {
                    gotCache = RecordStoreHelper.supportsLoad(storeName, cacheByteString);
                }

                if (gotCache) {
                    // Fields are fixed width, so the offsets are plain multiples of the field
                    // sizes.
                    byte [] cacheBytes = cacheByteString.value.getBytes();

                    // cache size should be >= 256
                    if (cacheBytes.length >= 256) {
                        offsetHolder.value = 0;
                        // The widths here must match writeStoredValues, or every field after the
                        // padding is read shifted.
                        int iSize = maxIntDigits();
                        int lSize = maxLongDigits();

                        // skip the random padding fields
                        for (int floppyLogoIndex = 0; floppyLogoIndex < 256; floppyLogoIndex++)
                            readIntField(cacheBytes, offsetHolder, iSize);

                        // grab the three fields we need
                        long tempfirstRun = readLongField(cacheBytes, offsetHolder, lSize);
                        long tempLastRunTime = readLongField(cacheBytes, offsetHolder, lSize);
                        int tempActCount = readIntField(cacheBytes, offsetHolder, iSize);

                        // set the out vars to the first invalid or intermediate set values
                        if (invalid)
                        {
                            // initialize
                            firstRun    = tempfirstRun;
                            lastRunTime = tempLastRunTime;
                            actCount    = tempActCount;

                            // we're no longer initializing
                            invalid = false;
                        }
                        else
                        {
                            // take the min of previous and current first time
                            firstRun    = Math.min(firstRun, tempfirstRun);

                            // take the last of previous and current last time
                            lastRunTime = Math.max(lastRunTime, tempLastRunTime);

                            // take the max of all activation counts
                            actCount    = Math.max(actCount, tempActCount);
                        }
                            
                        // this finds at least one valid cache
                        gotIt = true;
                    }
                }
            }
            catch (Exception e)
            {
            }
        }

        // Out values are always assigned, and they are zero when gotIt is false.
        first.value     = firstRun;
        lastRun.value   = lastRunTime;
        activations.value = actCount;

        return gotIt;
    }
    
    /**
     * Layout is 256 int fields of 11 chars, then two long fields of 20 chars and one int of 11,
     * which is 2867 chars.
     */
    private boolean writeStoredValues(long firstRun, long lastRunTime, int activationCount)
    {
        boolean fReturnVal = false;

        for (int logoFloppyIndex = 0; logoFloppyIndex < 1; logoFloppyIndex++)
        {
            try {
                StringBuffer cacheBuffer = new StringBuffer();

                int iSize = maxIntDigits();
                int lSize = maxLongDigits();

                // get the current time
                Date currentDate = new Date();

                // seed our random number generator with the current time in ms
                Random randomNumberGenerator = new Random(currentDate.getTime());

                // 256 random padding fields come first
                for (int floppyLogoIndex = 0; floppyLogoIndex < 256; floppyLogoIndex++)
                    appendIntPadded(cacheBuffer, randomNumberGenerator.nextInt(), iSize);

                // append the three stored fields
                appendLongPadded(cacheBuffer, firstRun, lSize);
                appendLongPadded(cacheBuffer, lastRunTime, lSize);
                appendIntPadded(cacheBuffer, activationCount, iSize);

                // Returns false if the store call fails or anything throws; checkTrial ignores
                // this result.
                if (!useAltCipher)
                    fReturnVal = RecordStoreHelper.saveText(storeName, cacheBuffer.toString());
                else
                    fReturnVal = RecordStoreHelper.supportsSave(storeName, cacheBuffer.toString());
            }
            catch (Exception e)
            {
            }
        }

        return fReturnVal;
    }

    private String buildStoreName() 
    {
        String newStoreName;
        if (!this.useAltCipher) {
            newStoreName = String.valueOf(CACHE_FILE_NAME);
        }
        else {
            String sPath = RecordStoreHelper.defaultPath();
            if ( sPath != "" ) 
            {
                newStoreName = new StringBuffer(String.valueOf(sPath)).append(String.valueOf(CACHE_FILE_NAME)).toString();
            }
            else 
            {
                // Falls back to the plain name; the recursion ends because useAltCipher is now
                // false.
                useAltCipher = false;
                newStoreName = buildStoreName();
            }
        }

        return newStoreName;
    }

    /**
     * "9223372036854775807" has 19 digits, plus 1 for the sign gives 20.
     */
    private static int maxLongDigits()
    {
        Long maxValue = new Long(Long.MAX_VALUE);
        String strVal = maxValue.toString();
        // add one for a plus or minus sign
        return strVal.length()+1;
    }
                
    /**
     * "2147483647" has 10 digits, plus 1 for the sign gives 11.
     */
    private static int maxIntDigits()
    {
        Integer maxValue = new Integer(Integer.MAX_VALUE);
        String strVal = maxValue.toString();
        // add one for a plus or minus sign
        return strVal.length()+1;
    }

    private static long readLongField(byte [] cacheBytes, IntHolder offsetHolder, int fixedFieldLength)
    {
        long value = 0;

        try
        {
            if (fixedFieldLength > 0)
            {
                // May throw if the bytes are too few; the exception is caught and the field reads
                // as 0.
                String subStr = new String(cacheBytes, offsetHolder.value, fixedFieldLength);
                // The offset moves before parsing, so a field that fails to parse still keeps the
                // next fields aligned.
                offsetHolder.value += fixedFieldLength;
                value = Long.parseLong(subStr);
            }
        }
        catch (Exception e)
        {
        }

        return value;
    }

    private static int readIntField(byte [] cacheBytes, IntHolder offsetHolder, int fixedFieldLength)
    {
        int value = 0;

        try
        {
            if (fixedFieldLength > 0)
            {
                // The offset moves before parsing, so a failed parse does not shift the fields
                // that follow.
                String subStr = new String(cacheBytes, offsetHolder.value, fixedFieldLength);
                offsetHolder.value += fixedFieldLength;
                value = Integer.parseInt(subStr);
            }
        }
        catch (Exception e)
        {
        }

        return value;
    }

    private static boolean appendIntPadded(StringBuffer cacheBuffer, int value, int fixedFieldLength)
    {
        boolean succeeded = false;

        try
        {
            // Zero padding on the left keeps every field the same width; with the sign slot, the
            // string never exceeds the width.
            String str = Integer.toString(value); 
            
            for (int padDigit = 0; padDigit < (fixedFieldLength - str.length()); padDigit++)
                cacheBuffer.append("0");
            cacheBuffer.append(str);
            succeeded = true;
        }
        catch (Exception e)
        {
        }

        return succeeded;
    }

    private static boolean appendLongPadded(StringBuffer cacheBuffer, long value, int fixedFieldLength)
    {
        boolean succeeded = false;

        try
        {
            String str = Long.toString(value); 

            for (int padDigit = 0; padDigit < (fixedFieldLength - str.length()); padDigit++)
                cacheBuffer.append("0");
            cacheBuffer.append(str);
            succeeded = true;
        }
        catch (Exception e)
        {
        }

        return succeeded;
    }
    
    // class members
    public boolean useAltCipher;   // indicates which cache file to use.
    public String  storeName;      // current cache file name in use.
}
