/*
 * A stateless lookup used as a pure function: a switch sends each recognised raw code to the code
 * reported outward, and several raw codes often share one result.
 */
package com.teltario.service.cloudstorage.client;

/**
 * Maps a raw error code to the code reported to callers; unknown codes map to 999.
 */
public class ErrorCodeConverter {

    /**
     * Worked cases: 0 and 2 pass through unchanged; 1, 3, 12, 404 and 417 all become 5; 224 and
     * 242 become 3, so a reported 3 never comes from raw 3; 7, which no case lists, falls through
     * to default and keeps the initial value.
     */
    public static int convertErrorCode(int errorCode){
    
    	int convertErrorCode = 999;
        switch (errorCode) {
        case 0:
        	convertErrorCode = 0;
        	break;
        case 1:
        case 3:
        case 12:
        case 404:
        case 417:
        	convertErrorCode = 5;
        	break;
        case 2:
        	convertErrorCode = 2;
        	break;
        case 5:
        	convertErrorCode = 209;
        	break;
        case 216:
        case 218:
        case 223:
        	convertErrorCode = 103;
        	break;
        case 219:
        	convertErrorCode = 104;
        	break;
        case 221:
        	convertErrorCode = 6013;
        	break;
        case 224:
        case 242:
        	convertErrorCode = 3;
        	break;
        case 225:
        case 227:
        case 233:
        case 234:
        case 235:
        case 236:
        case 243:
        case 249:
        case 251:
        case 252:
        case 259:
        case 260:
        case 416:
        	convertErrorCode = 6007;
        	break;
        case 226:
        case 245:
        	convertErrorCode = 6010;
        	break;
        case 30:
        case 210:
        case 211:
        case 212:
        case 213:
        case 214:
        case 215:
        	convertErrorCode = 6009;
        	break;
        case 250:
        	convertErrorCode = 6006;
        	break;
        case 403:
        	convertErrorCode = 4;
        	break;
        case 200:
        	convertErrorCode = 6011;
        	break;
        case 229:
        	convertErrorCode = 6012;
        	break;
        default:
        	break;
        }
        return convertErrorCode;
    }
    
    
}
