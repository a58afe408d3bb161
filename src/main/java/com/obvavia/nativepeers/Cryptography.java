package com.obvavia.nativepeers;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Cryptography
{
   /*
    DES Modes
    The mode of ECB (electronic codebook) treats each 8-byte block of plaintext separately and repeated blocks of input data are represented by identical blocks in the ciphertext.

    The CBC (Cipher block chaining) mode has the added feature that repeated blocks of input data are not represented by identical blocks in the ciphertext.
    This mode uses the blocks that have been already encoded in the encoding process of next block.
   */

   public static int ECB_MODE = 1;
   /**
    * Any value other than CBC_MODE selects ECB in desEncrypt.
    */
   public static int CBC_MODE = 2;
   /**
    * Encrypts the provided buffer with the DES algorithm.
    * If the cipher mode is CBC (Cipher Block Chaining), each block is XORed with the previous ciphertext block
    * (or the initialization vector) before being DES encoded.
    * If the cipher mode is ECB (ELECTRONIC CODE BOOK), each block is DES encoded on its own.
    * No padding is applied, so the input length must be a multiple of the 8-byte block size.
    * @param processingMode : CBC or ECB mode
    * @param input : Original array of data
    * @param key : an array of 8 raw bytes specifying the key
    * @param initVector : an array of 8 raw bytes containing the initialization vector; zeros are used when null or empty
    * @return an array of encrypted bytes, or null on failure
    */
   private static byte[] desEncrypt(int processingMode, byte[]input, byte[]key, byte[]initVector)
   {
      // Any of the caught exceptions, such as an unusable key, a wrong IV length or input that is
      // not a whole number of 8-byte blocks, ends in a null result.
      try
      {
         final String algorithm = "DES";
         final SecretKeySpec desKeySpec = new SecretKeySpec(key, algorithm);
         //Transformation for the selected mode, without padding.
         final String transformation = (processingMode == CBC_MODE) ? "DES/CBC/NoPadding" : "DES/ECB/NoPadding";
         final Cipher desCipher = Cipher.getInstance(transformation);
         //Initialize for encoding
         if (processingMode == CBC_MODE)
         {
            // A null or empty IV becomes eight zero bytes, so CBC output for the same key and
            // input is always identical. Any other IV length is passed through unchanged to the
            // cipher.
            if(initVector == null || initVector.length ==0)
            {
               byte[]vector = {0, 0, 0, 0, 0, 0, 0, 0};
               initVector = vector;
            }
            final IvParameterSpec initParamSpec = new IvParameterSpec(initVector);
            desCipher.init(Cipher.ENCRYPT_MODE, desKeySpec, initParamSpec);
         }
         else
         {
            desCipher.init(Cipher.ENCRYPT_MODE, desKeySpec);
         }
         //Maximum output so it can be cut (array of bytes)
         byte[] mOutput = new byte[desCipher.getOutputSize(input.length)];


         // doFinal writes its bytes after the ones update produced, so ctlength ends up as the
         // total written. For example, 16 input bytes give 16 output bytes.
         int ctlength = desCipher.update(input, 0, input.length, mOutput, 0);
         ctlength += desCipher.doFinal(mOutput, ctlength);

         //remove extra bytes

         if (ctlength < mOutput.length)
         {
            // getOutputSize can report more than is actually written, so the buffer is trimmed to
            // ctlength.
            byte[] cutOutput = new byte[ctlength];

            for (int i = 0; i < ctlength; i++)
               cutOutput[i] = mOutput[i];

            mOutput = cutOutput;
         }

         return mOutput;

      }
      catch (final NoSuchAlgorithmException e)
      {
         e.printStackTrace();
      }
      catch (final NoSuchPaddingException e)
      {
         e.printStackTrace();
      }
      catch (final InvalidKeyException e)
      {
         e.printStackTrace();
      }
      catch (final ShortBufferException e)
      {
         e.printStackTrace();
      }
      catch (final BadPaddingException e)
      {
         e.printStackTrace();
      }
      catch (final IllegalBlockSizeException e)
      {
         e.printStackTrace();
      }
      catch (final InvalidAlgorithmParameterException e)
      {
         e.printStackTrace();
      }
      return null;
   }
   /**
    * Encrypts data using DES algorithm , CBC ciphering mode.
    * @param input : Original array of data
    * @param key : an array of 8 raw bytes specifying the key
    * @param initVector : an array of 8 raw bytes containing the initialization vector
    * @return an array of CBC encrypted bytes
    */
   public static byte[] NI_DECCBCEncrypt(byte[]input, byte[]key, byte[]initVector)
   {
      return desEncrypt(CBC_MODE, input, key, initVector);
   }
   /**
    * Encrypts data using DES algorithm , ECB ciphering mode
    * @param input : Original array of data
    * @param key : an array of 8 raw bytes specifying the key
    * @return an array of ECB encrypted bytes
    */
   public static byte[] NI_DECECBEncrypt(byte[]input, byte[]key)
   {
      return desEncrypt(ECB_MODE, input, key, null);
   }
   /**
    * Encrypts data using RSA algorithm
    * @param toEncrypt : Data arrays for encryption
    * @param modulus : RSA public modulus
    * @param publicExponent : RSA public exponent
    * @return an array of RSA encrypted bytes
    */
   public static byte[] NI_RSAEncrypt(byte[] toEncrypt, byte[] modulus, byte[] publicExponent)
   {
      byte[] encryptedData = null;
      try
      {
         //First, get a public key.
         final BigInteger rsamod = new BigInteger(1, modulus);
         // Signum 1 reads both arrays as unsigned big-endian numbers, so a leading byte 0x80
         // counts as 128 rather than negative.
         final BigInteger rsapubexp = new BigInteger(1,publicExponent);

         KeyFactory keyFactory = KeyFactory.getInstance("RSA");
         RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(rsamod, rsapubexp);
         RSAPublicKey publicKey = (RSAPublicKey)keyFactory.generatePublic(pubKeySpec);
         //Initialize RSA for encryption
         Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
         // With PKCS#1 padding the input can be at most the modulus length minus 11 bytes. For a
         // 256-byte modulus that is 245 bytes, and longer input ends in null.
         rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);
         encryptedData = rsaCipher.doFinal(toEncrypt);

      } catch (Exception e)
      {
         // Any failure is caught here, so callers receive null.
         e.printStackTrace();
      }
      return encryptedData;
   }
}
